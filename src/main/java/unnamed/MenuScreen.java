package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Two-state screen: MAIN_MENU shows firstMenu and SETTING_MENU shows secondMenu. The state field
 * decides which list gets keys and paint calls.
 */
public final class MenuScreen extends ServerScreen implements CommandListener
{
    private static final byte MAIN_MENU = 0;
    private static final byte SETTING_MENU = 1;
    
    /**
     * Item ids passed to account.getProfileValues for the labels and to UserInfoList. The login calls
     * read fields by position, so reordering these changes which field is sent where.
     */
    private static final short[] firstMenuItems = {
            0,1,2
            };
     
    private static final short[] secondMenuItems = {
            0,1,2,3,4
            };

    private String[] firstMenuLabels;
    private String[] secondMenuLabels;
    
    private byte state = MAIN_MENU;
    private UserInfoList firstMenu;
    private UserInfoList secondMenu;  
    /**
     * Step index passed to drawTabs: 0 on the main menu, 1 on the settings menu.
     */
    private int menuIndex;

    
   
    public MenuScreen(GameMain midLet) 
    {
        super.game = midLet;
    }

    public final void onAction(byte command)
    {
    }
    
    
    /**
     * Switches to the given menu and stores it in state first. Labels are fetched again on every
     * call, so text changes show up. Each list is built once and later only gets new labels, which
     * keeps the same UserInfoList object.
     */
    private void handleAction(byte menu) 
    {        
        switch (state = menu)
        {
            case SETTING_MENU:
            {
                menuIndex = 1;
                secondMenuLabels = ServerScreen.account.getProfileValues(secondMenuItems);
  
                if (secondMenu == null) {
                    // Same geometry as firstMenu, so the two lists sit in the same spot when
                    // switching.
                    secondMenu = new UserInfoList(secondMenuLabels, 
                            secondMenuItems, ServerScreen.panelX + 6 + 1, ServerScreen.panelY + Screen.fontHeight + 8 + 3, ServerScreen.panelWidth - 8,
                            ServerScreen.panelHeight + ServerScreen.cornerHeight - 8 - Screen.fontHeight - 3 - 3 - 1, Screen.activeFont);
                } else {
                    secondMenu.setValues(secondMenuLabels);
                }
                break;
            }
            case MAIN_MENU:
            {
                menuIndex = 0;
                firstMenuLabels = ServerScreen.account.getProfileValues(firstMenuItems);

                if (firstMenu == null) {
                    firstMenu =
                        new UserInfoList(firstMenuLabels, firstMenuItems, ServerScreen.panelX + 6 + 1, ServerScreen.panelY + Screen.fontHeight + 8 + 3, ServerScreen.panelWidth - 8, ServerScreen.panelHeight + ServerScreen.cornerHeight - 8 - Screen.fontHeight - 3 - 3 - 1, Screen.activeFont);
                } else {
                    firstMenu.setValues(firstMenuLabels);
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
     * to the list, and keys 5, 6, 14 and 16 toggle between the two menus. Other keys are ignored.
     */
    public final void onInput(KeyEvent event)
    {      
        byte keyCode = event.getKeyCode();
        
        switch (state)
        {
            case MAIN_MENU:
            {
                switch (keyCode)
                {    
                    case 1:
                    {
                        // Arguments are taken by field position 1, 2 and 0, in that order.
                        register(firstMenu.getValue((short)1), 
                                firstMenu.getValue((short)2), 
                                firstMenu.getValue((short)0));
                        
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
                        firstMenu.handleKey(event);
                        
                        break;
                    }
                    
                    case 5:
                    case 6:
                    case 14:
                    case 16:
                    {
                        handleAction(SETTING_MENU);

                        break;
                    }
                }
                
                break;
            }
            
            case SETTING_MENU:
            {
                switch (keyCode)
                {    
                    case 1:
                    {
                        // Same first three positions as the main menu, plus settings fields 3 and
                        // 4.
                        loginWithAccount(secondMenu.getValue((short)1), 
                                secondMenu.getValue((short)2), 
                                secondMenu.getValue((short)0), 
                                secondMenu.getValue((short)3), 
                                secondMenu.getValue((short)4));
                        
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
                        secondMenu.handleKey(event);
                        
                        break;
                    }
                    
                    case 5:
                    case 6:
                    case 14:
                    case 16:
                    {
                        handleAction(MAIN_MENU);

                        break;
                    }
                }
                
                break;
            }
        }
    }
    
    /**
     * Keys 1 and 2 close the alert and rebuild the current menu. When game.prevState is 6, the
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
                handleAction(state);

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
                handleAction(state);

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
     * Always resets to the main menu. This also creates firstMenu, which paintContent needs before
     * its first call.
     */
    public final void refresh()
    {        
        handleAction(MAIN_MENU);
    }
    
    public final void render2()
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
        drawTabs(g, menuIndex, 8, 7);
        
        switch (state)
        {
            case MAIN_MENU:
            {
                g.setClip(0, 0, Screen.originX, Screen.originY); 

                firstMenu.paint(g);
                drawIcon(g, (byte)7, 0, ServerScreen.footerY);
                drawIcon(g, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
                
                break;
            }
            
            case SETTING_MENU:
            {                
                g.setClip(0, 0, Screen.originX, Screen.originY);  
                
                secondMenu.paint(g);
                drawIcon(g, (byte)6, 0, ServerScreen.footerY);
                drawIcon(g, (byte)1, ServerScreen.closeX, ServerScreen.closeY);

                break;
            }
        }
    }
}
