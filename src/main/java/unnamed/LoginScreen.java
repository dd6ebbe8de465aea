package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Login form with two tabs: REGISTER_TAB shows registerList and LOGIN_TAB shows loginList. The state
 * field decides which list gets keys and paint calls.
 */
public final class LoginScreen extends ServerScreen implements CommandListener
{
    private static final byte REGISTER_TAB = 0;
    private static final byte LOGIN_TAB = 1;
    
    /**
     * Item ids passed to account.getProfileValues for the values and to UserInfoList. The login calls
     * read fields by position, so reordering these changes which field is sent where.
     */
    private static final short[] registerFields = {
            0,1,2
            };
     
    private static final short[] loginFields = {
            0,1,2,3,4
            };

    private String[] registerValues;
    private String[] loginValues;
    
    private byte state = REGISTER_TAB;
    private UserInfoList registerList;
    private UserInfoList loginList;  
    /**
     * Step index passed to drawTabs: 0 on the register tab, 1 on the login tab.
     */
    private int tabIndex;

    
   
    public LoginScreen(GameMain main) 
    {
        super.game = main;
    }

    public final void onAction(byte command)
    {
    }
    
    
    /**
     * Switches to the given tab and stores it in state first. Values are fetched again on every
     * call, so text changes show up. Each list is built once and later only gets new values, which
     * keeps the same UserInfoList object.
     */
    private void showTab(byte tab) 
    {        
        switch (state = tab)
        {
            case LOGIN_TAB:
            {
                tabIndex = 1;
                loginValues = ServerScreen.account.getProfileValues(loginFields);
  
                if (loginList == null) {
                    // Same geometry as registerList, so the two lists sit in the same spot when
                    // switching.
                    loginList = new UserInfoList(loginValues, 
                            loginFields, ServerScreen.panelX + 6 + 1, ServerScreen.panelY + Screen.fontHeight + 8 + 3, ServerScreen.panelWidth - 8,
                            ServerScreen.panelHeight + ServerScreen.cornerHeight - 8 - Screen.fontHeight - 3 - 3 - 1, Screen.activeFont);
                } else {
                    loginList.setValues(loginValues);
                }
                break;
            }
            case REGISTER_TAB:
            {
                tabIndex = 0;
                registerValues = ServerScreen.account.getProfileValues(registerFields);

                if (registerList == null) {
                    registerList =
                        new UserInfoList(registerValues, registerFields, ServerScreen.panelX + 6 + 1, ServerScreen.panelY + Screen.fontHeight + 8 + 3, ServerScreen.panelWidth - 8, ServerScreen.panelHeight + ServerScreen.cornerHeight - 8 - Screen.fontHeight - 3 - 3 - 1, Screen.activeFont);
                } else {
                    registerList.setValues(registerValues);
                }
                break;
            }
        }
    }
    
    public final void onMessage(short messageType, byte[] messageBytes)
    {    
    }
    
    /**
     * Key 1 logs in with the current list, key 2 returns to the previous state, navigation keys go
     * to the list, and keys 5, 6, 14 and 16 toggle between the two tabs. Other keys are ignored.
     */
    public final void onInput(KeyEvent event)
    {      
        byte keyCode = event.getKeyCode();
        
        switch (state)
        {
            case REGISTER_TAB:
            {
                switch (keyCode)
                {    
                    case 1:
                    {
                        // Arguments are taken by field position 1, 2 and 0, in that order.
                        register(registerList.getValue((short)1), 
                                registerList.getValue((short)2), 
                                registerList.getValue((short)0));
                        
                        break;
                    }
                    case 2:
                    {
                        game.restoreState();
                        
                        break;
                    }
                    case 3:
                    case 4:
                    case 7:
                    case 12:
                    case 15:
                    case 18:
                    {
                        registerList.handleKey(event);
                        
                        break;
                    }
                    
                    case 5:
                    case 6:
                    case 14:
                    case 16:
                    {
                        showTab(LOGIN_TAB);

                        break;
                    }
                }
                
                break;
            }
            
            case LOGIN_TAB:
            {
                switch (keyCode)
                {    
                    case 1:
                    {
                        // Same first three positions as the register tab, plus login fields 3
                        // and 4.
                        loginWithAccount(loginList.getValue((short)1), 
                                loginList.getValue((short)2), 
                                loginList.getValue((short)0), 
                                loginList.getValue((short)3), 
                                loginList.getValue((short)4));
                        
                        break;
                    }
                    case 2:
                    {
                        game.restoreState();

                        break;
                    }
                    case 3:
                    case 4:
                    case 7:
                    case 12:
                    case 15:
                    case 18:
                    {
                        loginList.handleKey(event);
                        
                        break;
                    }
                    
                    case 5:
                    case 6:
                    case 14:
                    case 16:
                    {
                        showTab(REGISTER_TAB);

                        break;
                    }
                }
                
                break;
            }
        }
    }
    
    /**
     * Keys 1 and 2 close the alert and rebuild the current tab. When game.prevState is 6, the
     * screen also returns to the previous state. Any other key is passed to the message box, and
     * its errors are swallowed.
     */
    public final void onAlertEvent(KeyEvent event)
    {
        byte keyCode = event.getKeyCode();
        
        switch (keyCode)
        {
            case 1:
            case 2:
            {
                dismissMessage();
                showTab(state);

                if (game.prevState == 6)
                {
                    game.restoreState();
                }

                break;
            }
            
            default:
            {
                if (messageBox != null)
                {
                    try
                    {
                        messageBox.handleKey(event);
                    }
                    catch (Exception e){}
                }
            }
        }
    }
    
    /**
     * Same as onAlertEvent but never leaves the screen.
     */
    public final void onDialogEvent(KeyEvent event)
    {
        byte keyCode = event.getKeyCode();
        
        switch (keyCode)
        {    
            case 1:
            case 2:
            {
                dismissMessage();
                showTab(state);

                break;
            }

            default:
            {
                if (messageBox != null)
                {
                    try
                    {
                        messageBox.handleKey(event);
                    }
                    catch (Exception e){}
                }
            }
        }
    }
    
    public final void update() 
    {
    }
    
    /**
     * Always resets to the register tab. This also creates registerList, which paintContent needs
     * before its first call.
     */
    public final void refresh()
    {        
        showTab(REGISTER_TAB);
    }
    
    public final void unload()
    {       
        super.loginFailed = false;
    }
    
    public final void handleItemEvent(KeyEvent event)
    {
        byte keyCode = event.getKeyCode();
        
        if (keyCode == 2)
        {
            hideItems();
            game.restoreState();
        }
    }
    
    /**
     * The tabs are drawn first, so the clip is reset to the full origin area before the
     * list paints.
     */
    public final void paintContent(Graphics g)
    {
        drawFrame(g, panelX, panelY, panelWidth, panelHeight);
        drawTabs(g, tabIndex, 8, 7);
        
        switch (state)
        {
            case REGISTER_TAB:
            {
                g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight); 

                registerList.paint(g);
                drawIcon(g, (byte)7, 0, ServerScreen.footerY);
                drawIcon(g, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
                
                break;
            }
            
            case LOGIN_TAB:
            {                
                g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);  
                
                loginList.paint(g);
                drawIcon(g, (byte)6, 0, ServerScreen.footerY);
                drawIcon(g, (byte)1, ServerScreen.closeX, ServerScreen.closeY);

                break;
            }
        }
    }
}
