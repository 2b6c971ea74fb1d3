/*
 * Fills a list from newline-separated text. The first line becomes the title, and each later line
 * holds an id, a tab and a label. Ids are kept in the same order as the list entries. Selecting an
 * entry turns its id into a query and starts an HttpRequestForm with it. Back shows the static
 * returnScreen, which callers must set.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ResultListScreen extends List implements CommandListener {
	
	/**
	 * Static, so the display from the most recently constructed instance is used by all instances.
	 */
	private static Display display;
	public static Displayable returnScreen;
	
	public ResultListScreen(Display display) {
		super("", List.IMPLICIT);
		ResultListScreen.display=display;
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	public final void show() {
		display.setCurrent(this);
	}

	public int count=0;
	private String[] ids;
	
	public final int loadItems(String data) {
		int i=0;
		
        int index=0;
		int count=0;
		
        // The ids array is sized by counting every tab in the whole text.
        for(int pos=0;pos<data.length();++pos) {
			if(data.charAt(pos)=='\t') ++count;
        }
		
        ids=new String[count];
        
		while(size()>0) delete(0);
        
        while(true) {
			// Searching from i+1 skips a newline at position i. A line is taken only when a
			// newline ends it, so text after the last newline is dropped.
			int nextIndex=data.indexOf('\n', i+1);
            if(nextIndex>0) {
				String line=data.substring(i, nextIndex);
                if(i==0) {
					setTitle(line);
                } else {
					int tabIndex=line.indexOf('\t');
                    // A data line without a tab stops loading and returns 1, keeping the entries
                    // added so far.
                    if(tabIndex<0) return 1;
                    ids[index++]=line.substring(0, tabIndex);
                    append(line.substring(tabIndex+1), null);
                }
            }
            i=nextIndex+1;
            if(nextIndex<=0) break;
        }
        
        return 0;
	}
	
	private static final Command backCommand = new Command("Zpět", Command.BACK, 1);
	
	public final void commandAction(Command cmd, Displayable displayable) {
		if(cmd==List.SELECT_COMMAND) {
			String query;
			
			// For example, id -5 becomes buildQuery(10, 5) and id 7 becomes buildQuery(11, 7).
			int id=Integer.parseInt(ids[getSelectedIndex()]);
			if(id<0) query=MailClient.buildQuery(10, -id); else
			query=MailClient.buildQuery(11, id);
			
			new HttpRequestForm(display, this, this, "http://portal.example/oskarek/main.php", query, null);
		} else {
			display.setCurrent(returnScreen);
		}
	}
}
