/*
 * Runs a phone expense-tracking client. Screens are built once in the constructor, and
 * commandAction turns each user command into a request URL on the shared url field and starts a
 * background thread. run fetches that URL and hands the reply to connectionResult, which parses
 * the XML, reads the command name and result code from the root's first two attributes, and
 * updates local state and screens to match. After login, userId and the expendTypes list of id and
 * name pairs are the state that later requests depend on, and the type list screen and type
 * chooser are kept in step with that list by name.
 */
package net.teldeza.expend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the command listener for every screen and as the Runnable for network work; each
 * request starts a new Thread(this), which reads whatever url holds when it runs.
 */
public class Expend extends MIDlet implements CommandListener, Runnable {
	//通信相关
	private final String URL_Home = "http://www.expend-service.example";
	/**
	 * Every request goes to this one endpoint; the operation is picked by the cmd query parameter
	 * and its arguments follow as further parameters.
	 */
	private final String URL_Service = URL_Home + "/service/ExpendService.php";
	/**
	 * Sent with cmd=version; the reply text is 0 when the server reports no newer version,
	 * otherwise the newer version string.
	 */
	private final String Version = "1.0";
	/**
	 * Device character encoding, passed as the encoding parameter on requests that carry user
	 * text.
	 */
	private final String Encoding = System.getProperty("microedition.encoding");
	/**
	 * Request URL handed from commandAction to run; it is set just before each new
	 * Thread(this).start() and is read once the thread begins.
	 */
	private String url = null;
	/**
	 * Set only by a successful login reply; while it is null, network and parse errors return to
	 * the login form instead of the home list.
	 */
	private String userId = null;
	/**
	 * Id of the type being edited: set by Edit, cleared by Back and by a successful edit reply;
	 * Save sends editType when it is non-null and addType otherwise.
	 */
	private String entityId = null;	
	private Display display;		
	
	//命令相关
	private Command exit;
	private Command login;
	private Command back;
	private Command edit;
	private Command delete;
	private Command add;
    private Command save;
    private Command refresh;
    private Command search;
	//组件相关
    private Form loginForm;	
	private Form typeForm;	
	private Form expendForm;
	/**
	 * Stays null until the first listExpends reply, then is reused when Recent Records is chosen
	 * again; Refresh or a new reply replaces it.
	 */
	private Form lastExpendsForm;
	private Form expendsCountForm;
	private Form connectForm;
	private List homeList;	
	/**
	 * Stays null until the type manager is first opened, then is built from expendTypes and
	 * afterwards changed in place by the reply handlers.
	 */
	private List typeList;		
	private TextField loginNameField;	
	private TextField passwordField;	
	private TextField typeNameField;
	private TextField amountField;
	private TextField noteField;
	private StringItem stringItem;
	private Alert alert;
	
	//控制相关
	private Vector expendTypes;
	/**
	 * Popup of type names on the new-record form; filled at login and updated together with
	 * typeList on add, edit and delete replies.
	 */
	private ChoiceGroup typeGroup = null;
	/**
	 * Entry 0 is an empty string meaning no year chosen; Search refuses to send a request while it
	 * is selected.
	 */
	private ChoiceGroup yearGroup;
	/**
	 * Entry 0 is an empty string, which Search sends as month= with no value.
	 */
	private ChoiceGroup monthGroup;
	
	public Expend () {
		//初始化显示
		display = Display.getDisplay (this);
		//初始化组件
		typeGroup = new ChoiceGroup("Expend Type: ",ChoiceGroup.POPUP);
		loginNameField = new TextField("Login Name: ","",50,TextField.EMAILADDR);
		passwordField = new TextField("Password: ","",50,TextField.ANY);
		typeNameField = new TextField("Type Name: ","",50,TextField.ANY);
		// The DECIMAL constraint limits input to a decimal number, and the text is sent unchanged
		// as the amount parameter.
		amountField = new TextField("Amount: ","",50,TextField.DECIMAL);	
		noteField = new TextField("Note: ","",50,TextField.ANY);	
		//初始化命令
		login = new Command("Login",Command.SCREEN,1);
		exit = new Command("Exit",Command.EXIT,0);
		back = new Command("Back",Command.BACK,1);
		add = new Command("Add",Command.SCREEN,2);
		edit = new Command("Edit",Command.SCREEN,3);
		delete = new Command("Delete",Command.SCREEN,4);
		save = new Command("Save",Command.OK,1);	
		refresh = new Command("Refresh",Command.SCREEN,1);
		search = new Command("Search",Command.SCREEN,1);
		//初始化年月选择组件
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		yearGroup = new ChoiceGroup("Year: ",ChoiceGroup.POPUP);
		yearGroup.append("",null);
		// Years run from the current year down to 2000, newest first, so with current year Y the
		// popup holds the empty entry plus Y - 2000 + 1 years.
		for (int i = calendar.get(Calendar.YEAR); i >= 2000; i--) {
			yearGroup.append(String.valueOf(i),null);
		}
		monthGroup = new ChoiceGroup("Month: ",ChoiceGroup.POPUP);
		monthGroup.append("",null);
		for (int i = 1; i <= 12; i++) {
			monthGroup.append(String.valueOf(i),null);
		}		
		//登录表单
		loginForm = new Form("Expend Management");
		loginForm.append(loginNameField);
		loginForm.append(passwordField);
		stringItem = new StringItem("No account yet?","Visit Expend-service.example obtained Account!"); 
		loginForm.append(stringItem);		
		loginForm.addCommand(login);
		loginForm.addCommand(exit);		
		loginForm.setCommandListener(this);
		//支出类型管理表单
		typeForm = new Form("Expend Type Manager");
		typeForm.append(typeNameField);
		typeForm.addCommand(save);
		typeForm.addCommand(back);
		typeForm.setCommandListener(this);
		//支出记录表单
		expendForm = new Form("Expend Type Manager");
		expendForm.append(typeGroup);
		expendForm.append(amountField);	
		expendForm.append(noteField);	
		expendForm.addCommand(save);
		expendForm.addCommand(back);
		expendForm.setCommandListener(this);
		//月度支出统计表单
		expendsCountForm = new Form("Expend Management");
		expendsCountForm.append(yearGroup);	
		expendsCountForm.append(monthGroup);
		expendsCountForm.addCommand(search);
		expendsCountForm.addCommand(back);
		expendsCountForm.setCommandListener(this);
		//连接中表单
		connectForm = new Form("Expend Management");
		// stringItem is reused as scratch; this screen has no commands, so the user waits until a
		// reply handler or error alert replaces it.
		stringItem = new StringItem("Is connected to the Internet, please be patient...",""); 
		connectForm.append(stringItem);
		//主列表
		homeList = new List("Expend Management",List.IMPLICIT);	
		homeList.append("New Record", null);
		homeList.append("Recent Records", null);
		homeList.append("Historical Statistics", null);
		homeList.append("Expend Type Manager", null);
		homeList.append("Check Version", null);
		homeList.addCommand(exit);
		homeList.setCommandListener(this);
	}
	
	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException {
		// On first start nothing is current, so the login form appears; on a later start after
		// pauseApp the screen that was showing is set again.
		if (display.getCurrent() == null) {
            display.setCurrent(loginForm);
        } else {
        	display.setCurrent(display.getCurrent());
        }
	}

	/**
	 * Dispatches by command object identity. Back and Save are shared by several screens, so each
	 * branch also checks the source Displayable or which form is shown.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		if (cmd == exit) {
			destroyApp (true);
			notifyDestroyed ();
		} else if (cmd == login) {
			if (loginNameField.getString() == null || loginNameField.getString().equals("")) {
				alert = new Alert("","Please enter login name",null,AlertType.WARNING);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert,loginForm);
			} else if (passwordField.getString() == null || passwordField.getString().equals("")) {
				alert = new Alert("","Please enter password",null,AlertType.WARNING);
				alert.setTimeout(Alert.FOREVER);
				display.setCurrent(alert,loginForm);
			} else {
				// The login name is URL-encoded, and the password is sent as the result of
				// MD5.toMD5 rather than as typed.
				url = new StringBuffer(URL_Service).append("?cmd=login&encoding=").append(Encoding).append("&name=").append(urlEncode(loginNameField.getString()))
						.append("&pwd=").append(MD5.toMD5(passwordField.getString())).toString();
				// The fields are cleared before the reply arrives, so any login failure returns to
				// an empty form.
				loginNameField.setString("");
				passwordField.setString("");
				new Thread(this).start();
				display.setCurrent(connectForm);
			}
		} else if (cmd == List.SELECT_COMMAND) {
			if (homeList.isShown()) {
				switch (homeList.getSelectedIndex()) {
					case 0:
						// Saving a record needs a type id resolved from the chooser, so the form
						// is blocked until at least one type exists.
						if (expendTypes.size() > 0) {
							display.setCurrent(expendForm);
						} else {
							alert = new Alert("","Please add at least one expend type first!",null,AlertType.WARNING);
							alert.setTimeout(Alert.FOREVER);
							display.setCurrent(alert,homeList);
						}
						break;
					case 1:
						// The first visit fetches recent records; later visits show the cached
						// form until Refresh.
						if (lastExpendsForm == null) {
							url = new StringBuffer(URL_Service).append("?cmd=listExpends&userId=").append(userId).toString();
							new Thread(this).start();
							display.setCurrent(connectForm);
						} else {
							display.setCurrent(lastExpendsForm);
						}
						break;
					case 2:
						display.setCurrent(expendsCountForm);
						break;
					case 3:
						// The list is built once; later additions, edits and deletions are applied
						// to it by connectionResult rather than by rebuilding.
						if (typeList == null) {
							typeList = new List("Expend Type Manager",List.IMPLICIT);
							for (int i = 0; i < expendTypes.size(); i++) {
								typeList.append(((String[]) expendTypes.elementAt(i))[1], null);
							}
							typeList.addCommand(back);
							typeList.addCommand(add);
							typeList.addCommand(edit);
							typeList.addCommand(delete);
							typeList.setCommandListener(this);
						}
						display.setCurrent(typeList);
						break;
					case 4:
						url = new StringBuffer(URL_Service).append("?cmd=version&v=").append(Version).toString();
						new Thread(this).start();
						display.setCurrent(connectForm);
						break;
					default:
						break;
				}	
			}
		} else if (cmd == back) {
			// Leaving any screen drops a pending edit, so a later Save on the type form adds a new
			// type.
			entityId = null;
			// typeList is matched by source Displayable; the forms are matched with isShown
			// because they all share the one back command object.
			if (disp == typeList) {
				display.setCurrent(homeList);
			} else if (typeForm != null && typeForm.isShown()) {
				display.setCurrent(typeList);
			} else if (expendForm != null && expendForm.isShown()) {
				display.setCurrent(homeList);
			} else if (lastExpendsForm != null && lastExpendsForm.isShown()) {
				display.setCurrent(homeList);
			} else if (expendsCountForm != null && expendsCountForm.isShown()) {
				display.setCurrent(homeList);
			}
		} else if (cmd == add) {
			if (disp == typeList) {
				// With the field empty and entityId null, the next Save sends addType.
				typeNameField.setString("");
				display.setCurrent(typeForm);
			}
		} else if (cmd == save) {
			if (typeForm != null && typeForm.isShown()) {
				if (typeNameField.getString().equals("")) {
					alert = new Alert("","Please enter the type name",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,typeForm);
				} else {
					if (entityId == null) {
						// The name's default-encoding bytes are Base64-encoded, then URL-encoded
						// because Base64 output can contain +, / and =.
						url = new StringBuffer(URL_Service).append("?cmd=addType&encoding=").append(Encoding)
								.append("&userId=").append(userId)
								.append("&name=").append(urlEncode(Base64.encode(typeNameField.getString().getBytes()))).toString();
					} else {
						url = new StringBuffer(URL_Service).append("?cmd=editType&encoding=").append(Encoding)
								.append("&typeId=").append(entityId)
								.append("&name=").append(urlEncode(Base64.encode(typeNameField.getString().getBytes()))).toString();
					}
					new Thread(this).start();
					display.setCurrent(connectForm);
				}
			} else if (expendForm != null && expendForm.isShown()) {
				if (amountField.getString().equals("")) {
					alert = new Alert("","Please enter the amount",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,expendForm);
				} else {
					// The chooser holds names only, so the id is found by matching the name in
					// expendTypes; with no match no request is sent and the form stays.
					String typeName = typeGroup.getString(typeGroup.getSelectedIndex());
					String typeId = null;
					for (int i = 0; i < expendTypes.size(); i++) {
						String[] type = (String[]) expendTypes.elementAt(i);
						if (type[1].equals(typeName)) {
							typeId = type[0];
							break;
						}
					}
					if (typeId != null) {
						url = new StringBuffer(URL_Service).append("?cmd=addExpend&encoding=").append(Encoding)
								.append("&userId=").append(userId).append("&typeId=").append(typeId)
								.append("&amount=").append(amountField.getString())
								.append("&note=").append(urlEncode(Base64.encode(noteField.getString().getBytes()))).toString();
						new Thread(this).start();
						display.setCurrent(connectForm);
					}
				}
			}
		} else if (cmd == delete) {
			// getSelectedIndex is -1 when the list is empty, so nothing is sent then.
			if (disp == typeList && typeList.getSelectedIndex() != -1) {
				String name = typeList.getString(typeList.getSelectedIndex());
				String typeId = null;
				for (int i = 0; i < expendTypes.size(); i++) {
					String[] type = (String[]) expendTypes.elementAt(i);
					if (type[1].equals(name)) {
						typeId = type[0];
						break;
					}
				}
				if (typeId != null) {
					// Only the id is sent; local lists are updated from the id the deleteType
					// reply echoes back.
					url = new StringBuffer(URL_Service).append("?cmd=deleteType&typeId=").append(typeId).toString();
					new Thread(this).start();
					display.setCurrent(connectForm);
				}
			}
		} else if (cmd == edit) {
			if (disp == typeList && typeList.getSelectedIndex() != -1) {
				String name = typeList.getString(typeList.getSelectedIndex());
				for (int i = 0; i < expendTypes.size(); i++) {
					String[] type = (String[]) expendTypes.elementAt(i);
					// On a match entityId holds that type's id, and the next Save on typeForm
					// sends editType for it.
					if (type[1].equals(name)) {
						entityId = type[0];
						break;
					}
				}
				if (entityId != null) {
					typeNameField.setString(name);
					display.setCurrent(typeForm);
				}
			}
		} else if (cmd == refresh) {
			if (lastExpendsForm != null && lastExpendsForm.isShown()) {
				url = new StringBuffer(URL_Service).append("?cmd=listExpends&userId=").append(userId).toString();
				new Thread(this).start();
				display.setCurrent(connectForm);
			}
		} else if (cmd == search) {
			if (expendsCountForm != null && expendsCountForm.isShown()) {
				// The empty first entry means no year; the month may stay empty.
				if (yearGroup.getString(yearGroup.getSelectedIndex()).equals("")) {
					alert = new Alert("","Please select year",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,expendsCountForm);
				} else {
					url = new StringBuffer(URL_Service).append("?cmd=countExpends&encoding=").append(Encoding).append("&userId=")
							.append(userId).append("&year=").append(yearGroup.getString(yearGroup.getSelectedIndex()))
							.append("&month=").append(monthGroup.getString(monthGroup.getSelectedIndex())).toString();
					new Thread(this).start();
					display.setCurrent(connectForm);
				}
			}
		}
	}

	/**
	 * Each request runs on its own thread: the whole reply is read byte by byte into memory,
	 * decoded with the platform default encoding, trimmed, and passed to connectionResult on this
	 * same thread.
	 */
	public void run() {
		//建立联接
		StreamConnection conn = null;
		InputStream input = null;
		try {
			conn = (StreamConnection)Connector.open(url);
			input = conn.openInputStream();		
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			while ((ch = input.read()) != -1) {
				bytestream.write(ch);
			}
			String responseContent = new String(bytestream.toByteArray());
			bytestream.close();
			input.close();
			conn.close();
			connectionResult(responseContent.trim());
		} catch(IOException e) {
			alert = new Alert("Error1001","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert,userId == null ? loginForm : homeList);
		}
	}
	
    /**
     * Reads the command name from root attribute 0 and the result code from attribute 1, with 1
     * meaning success. Children are read by fixed positions, so each branch relies on the reply
     * having exactly that layout.
     */
    protected void connectionResult(String result) {
		String ret = null;
		try {
			// The reply text is turned back into UTF-8 bytes so the parser is given a known
			// encoding.
			ByteArrayInputStream input = new ByteArrayInputStream(result.trim().getBytes("UTF-8"));
			KXmlParser parser = new KXmlParser();
			parser.setInput(input, "UTF-8");
	        Document doc = new Document();
	    	doc.parse(parser);
	    	Element root = doc.getRootElement();
	    	String cmd = root.getAttributeValue(0);
	    	if (cmd.equals("login")) {
				ret = root.getAttributeValue(1);
				if (ret.equals("1")) {
					// Child 0 carries the user id and child 1 the type elements; only Element
					// children of it are read, which skips whitespace text between them.
					userId = root.getElement(0).getText(0);
					expendTypes = new Vector();
					Element expendTypeElements = root.getElement(1);
					for (int i = 0; i < expendTypeElements.getChildCount(); i++) {
						if (expendTypeElements.getChild(i) instanceof Element) {
							Element expendTypeElement = (Element) expendTypeElements.getChild(i);
							String[] expendType = new String[2];
							// Each type element holds its id in attribute 0 and its name as text,
							// joined by text().
							expendType[0] = expendTypeElement.getAttributeValue(0);
							expendType[1] = text(expendTypeElement);
							// Names go to the chooser and to expendTypes in the same order.
							typeGroup.append(expendType[1], null);
							expendTypes.addElement(expendType);
						}
					}
					display.setCurrent(homeList);
				}else if (ret.equals("-2")) {
					alert = new Alert("Error201","Password not match",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,loginForm);
				}else if (ret.equals("-1")) {
					alert = new Alert("Error202","Login name not registered",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,loginForm);
				}else if (ret.equals("-3")) {
					alert = new Alert("Error203","Account not activated",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,loginForm);
				}else if (ret.equals("0")) {
					alert = new Alert("Error204","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,loginForm);
				}
	    	} else if (cmd.equals("version")) {
				ret = root.getAttributeValue(1);
				if (ret.equals("1")) {
					// On success the root's text is 0 when up to date; any other text is shown
					// after the download notice.
					ret = root.getText(0);
					String content = null;
					if ("0".equals(ret)) {
						content = "Congratulations, you are using the latest version!";
					} else {
						content = new StringBuffer("The new version has been released, please download the new version as soon as possible! Latest version is ").append(ret).toString();
					}
					alert = new Alert("",content,null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,homeList);
				}else if (ret.equals("0")) {
					alert = new Alert("Error301","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,homeList);
				}
			} else if (cmd.equals("addType")) {
				ret = root.getAttributeValue(1);
				if (ret.equals("1")) {
					String[] type = new String[2];
					// The reply carries only the new id; the name comes from typeNameField, which
					// still holds what was sent because it is cleared only here.
					type[0] = ((Element) root.getChild(0)).getText(0);
					type[1] = typeNameField.getString();
					expendTypes.addElement(type);
					// typeList already exists here, since Add is only offered on it.
					typeList.append(type[1], null);		
					typeGroup.append(type[1], null);
					typeNameField.setString("");
					alert = new Alert("","Save successfully",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,typeList);
				} else {
					alert = new Alert("Error401","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,typeForm);
				}
			} else if (cmd.equals("deleteType")) {
				ret = root.getAttributeValue(1);
				if (ret.equals("1")) {
					// The server echoes the deleted id; its entry leaves expendTypes, and the
					// first item with the same name is removed from typeList and from typeGroup.
					String typeId = ((Element) root.getChild(0)).getText(0);
					String[] type = null;
					for (int i = 0; i < expendTypes.size(); i++) {
						type = (String[]) expendTypes.elementAt(i);
						if (type[0].equals(typeId)) {
							break;
						}
					}
					expendTypes.removeElement(type);
					int deletedIndex = -1;
					for (int i = 0; i < typeList.size(); i++) {
						if (typeList.getString(i).equals(type[1])) {
							deletedIndex = i;
							break;
						}
					}
					if (deletedIndex != -1) {
						typeList.delete(deletedIndex);
					}	
					deletedIndex = -1;
					for (int i = 0; i < typeGroup.size(); i++) {
						if (typeGroup.getString(i).equals(type[1])) {
							deletedIndex = i;
							break;
						}
					}
					if (deletedIndex != -1) {
						typeGroup.delete(deletedIndex);
					}
					alert = new Alert("","Deleted successfully",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,typeList);
				}  else if (ret.equals("-1")) {
					alert = new Alert("","This category has the spending records can not be deleted!",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,typeList);
				} else {
					alert = new Alert("Error501","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,typeList);
				}			
			} else if (cmd.equals("editType")) {
				ret = root.getAttributeValue(1);
				if (ret.equals("1")) {
					// Example: editing id 7 from Food to Meals sets index 1 of the entry with id 7
					// to Meals, then the first Food in typeList and in typeGroup each become
					// Meals.
					int updatedIndex = -1;
					String[] type = null;
					String oldName = null;
					for (int i = 0; i < expendTypes.size(); i++) {
						type = (String[]) expendTypes.elementAt(i);
						if (type[0].equals(entityId)) {
							updatedIndex = i;
							break;
						}
					}
					if (type != null) {
						oldName = type[1];
						type [1] = typeNameField.getString();
						expendTypes.setElementAt(type, updatedIndex);
					}
					if (oldName != null) {
						updatedIndex = -1;
						for (int i = 0; i < typeList.size(); i++) {
							if (typeList.getString(i).equals(oldName)) {
								updatedIndex = i;
								break;
							}
						}
						if (updatedIndex != -1) {
							typeList.set(updatedIndex, typeNameField.getString(), null);
						}	
						updatedIndex = -1;
						for (int i = 0; i < typeGroup.size(); i++) {
							if (typeGroup.getString(i).equals(oldName)) {
								updatedIndex = i;
								break;
							}
						}
						if (updatedIndex != -1) {
							typeGroup.set(updatedIndex, typeNameField.getString(), null);
						}
					}					
					// Cleared only on success; on failure the form keeps entityId and the typed
					// name so Save can be retried.
					entityId = null;
					typeNameField.setString("");
					alert = new Alert("","Save successfully",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,typeList);
				} else {
					alert = new Alert("Error601","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,typeForm);
				}
			} else if (cmd.equals("addExpend")) {
				ret = root.getAttributeValue(1);
				if (ret.equals("1")) {		
					// Inputs are cleared only on success; a failure returns to expendForm with
					// them kept.
					amountField.setString("");	
					noteField.setString("");
					alert = new Alert("","Save successfully",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,homeList);
				} else {
					alert = new Alert("Error701","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,expendForm);
				}
			} else if (cmd.equals("listExpends")) {
				ret = root.getAttributeValue(1);
				if (ret.equals("1")) {
					// The old form is emptied and a new one built, so each reply gives a fresh
					// list.
					if (lastExpendsForm != null) {
						lastExpendsForm.deleteAll();
					}
					lastExpendsForm = new Form("Expend Management"); 
					Element expends = (Element) root.getChild(0);						
					for (int i = 0; i < expends.getChildCount(); i++) {
						if (expends.getChild(i) instanceof Element) {
							Element expend = (Element) expends.getChild(i);
							// Each record's child 2 text is the label, and the value is child 3's
							// text, two spaces, then child 1's name; children 12.50 and Food show
							// as 12.50  Food.
							stringItem = new StringItem(((Element) expend.getChild(2)).getText(0),
									new StringBuffer(String.valueOf(((Element) expend.getChild(3)).getText(0))).append("  ").append(text((Element) expend.getChild(1))).toString()); 
							lastExpendsForm.append(stringItem);
						}
					}
					lastExpendsForm.addCommand(refresh);
					lastExpendsForm.addCommand(back);
					lastExpendsForm.setCommandListener(this);
					display.setCurrent(lastExpendsForm);
				} else {
					alert = new Alert("Error801","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,homeList);
				}
			} else if (cmd.equals("countExpends")) {
				ret = root.getAttributeValue(1);
				if (ret.equals("1")) {						
					// deleteAll also removes the year and month choosers, so they are appended
					// again first and keep their selections.
					expendsCountForm.deleteAll();
					expendsCountForm.append(yearGroup);	
					expendsCountForm.append(monthGroup);
					// Children 0 and 1 hold the record count and the total amount; children 2 and
					// 3 each hold groups of name and value pairs.
					Element element = (Element) root.getChild(0);		
					stringItem = new StringItem("Total expend number: ",element.getText(0)); 
					expendsCountForm.append(stringItem);
					element = (Element) root.getChild(1);		
					stringItem = new StringItem("Total amount: ",element.getText(0)); 
					expendsCountForm.append(stringItem);
					element = (Element) root.getChild(2);
					for (int i = 0; i < element.getChildCount(); i++) {
						if (element.getChild(i) instanceof Element) {
							Element subElement = (Element) element.getChild(i);
							stringItem = new StringItem(text((Element) subElement.getChild(0)),
									((Element) subElement.getChild(1)).getText(0)); 
							expendsCountForm.append(stringItem);
						}
					}
					element = (Element) root.getChild(3);
					for (int i = 0; i < element.getChildCount(); i++) {
						if (element.getChild(i) instanceof Element) {
							Element subElement = (Element) element.getChild(i);
							stringItem = new StringItem(text((Element) subElement.getChild(0)),
									((Element) subElement.getChild(1)).getText(0)); 
							expendsCountForm.append(stringItem);
						}
					}
					// Adding a command already on the screen has no effect, so these calls leave
					// the existing commands as they are.
					expendsCountForm.addCommand(search);
					expendsCountForm.addCommand(back);
					expendsCountForm.setCommandListener(this);
					display.setCurrent(expendsCountForm);
				} else {
					alert = new Alert("Error901","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert,expendsCountForm);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Raised by getBytes when UTF-8 isn't supported; like the parse and read errors below,
			// it returns to the login form before login and the home list after.
			alert = new Alert("Error1002","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert,userId == null ? loginForm : homeList);
		} catch (XmlPullParserException e) {
			alert = new Alert("Error1003","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert,userId == null ? loginForm : homeList);
		} catch (IOException e) {
			alert = new Alert("Error1004","Sorry! The operation cannot be completed at this time due to network problems. Please try again!",null,AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert,userId == null ? loginForm : homeList);
		}
    }

	//URL编码:Base64的'+'等字符原样发送会被服务器读错
	private String urlEncode(String value) {
		// Works on the platform default bytes, so each byte of a multi-byte character becomes its
		// own %XX.
		byte[] bytes = value.getBytes();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			char ch = (char) (bytes[i] & 0xFF);
			// Letters, digits and - _ . @ pass through; everything else, including space and
			// Base64's + / =, is percent-encoded.
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "-_.@".indexOf(ch) != -1) {
				buffer.append(ch);
			} else {
				// OR-ing 0x100 forces three hex digits, so substring(1) keeps two with any leading
				// zero: + (0x2B) gives 12b and then %2B, and a newline (0x0A) gives 10a and then
				// %0A.
				buffer.append('%').append(Integer.toHexString(0x100 | ch).substring(1).toUpperCase());
			}
		}
		return buffer.toString();
	}

	//名称中的实体(如&amp;)被解析为单独的文本节点,需合并
	private String text(Element element) {
		StringBuffer buffer = new StringBuffer();
		// Only text children are joined and child elements are skipped; text nodes A, & and B give
		// A&B, and an element with no text children gives an empty string.
		for (int i = 0; i < element.getChildCount(); i++) {
			if (element.isText(i)) {
				buffer.append(element.getText(i));
			}
		}
		return buffer.toString();
	}
}
