/*
 * Fills a CommandMenu with the browser's items and handles the commands whose items name this
 * object as target. Of the nine items only 12001 and 12004 pass this; the rest pass the host
 * screen, and their commands are handled there.
 */
package unnamed;

public final class MenuController implements KeyHandler {
  
  private BrowserScreen host;
  private CommandMenu commands = null;  
  
  public MenuController(BrowserScreen host) {
    this.host = host;    
    this.commands = new CommandMenu(host.canvas);
    this.registerCommands(commands);
  }
  
  /**
   * 12001 opens an address built from the first start page entry, and 12004 opens help through the
   * host's controller; 10002, 10006 and unlisted codes do nothing here.
   */
  public final void onCommand(int cmd) {
    switch (cmd) {
    
      case 10002:
        return;
      
      case 10006: {
        return;
      }
      
      case 12001:
        String addr = ServerClient.buildUrl(BrowserScreen.startPage[0], 4, null);
        host.openAddress(addr, false);
        break;
      
      case 12004:
        host.controller.openHelp();
        break;
    }
  }
  
  public final void registerCommands(CommandMenu commands) {
    // Clearing first keeps a repeated call from adding every item twice.
    commands.clear();
    
    commands.add(new MenuItem(UiStrings.getString(256), 12001, this, 0));
    commands.add(new MenuItem(UiStrings.getString(258), 10002, host, 0));
    commands.add(new MenuItem(UiStrings.getString(259), 10003, host, 1));
    commands.add(new MenuItem(UiStrings.getString(260), 10025, host, 0));
    commands.add(new MenuItem(UiStrings.getString(261), 10004, host, 1));
    commands.add(new MenuItem(UiStrings.getString(262), 10023, host, 0));
    commands.add(new MenuItem(UiStrings.getString(146), 10005, host, 1));
    commands.add(new MenuItem(UiStrings.getString(148), 12004, this, 0));
    commands.add(new MenuItem(UiStrings.getString(263), 10006, host, 0));
  }
}
