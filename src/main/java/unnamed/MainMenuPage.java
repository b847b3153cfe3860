/*
 * MainMenuPage is a single shared screen that holds up to four tab panels and switches the
 * soft-key menu to match the panel on show. open(screenType) builds or reuses the one instance:
 * type 4 shows only the friends tab with a short menu, and type 5 builds the friends tab and uses
 * the full menu tables. setTab puts each panel into a slot by its kind. switchTab and selectTab
 * change currentTab, slide the BarPanel window, attach the panel and call setMenu, which copies a
 * row of the static label and code tables into labels and commandIds. onKeyPressed turns soft keys
 * and FIRE into fireCommand or openMenu calls on those arrays.
 */
package unnamed;

import com.prinofen.ui.PrinofenMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 程序主菜单页
public final class MainMenuPage extends MainScreen {

	/**
	 * Every row here and in the static tables below is built when the class loads, so
	 * PrinofenMIDlet.instance.bundle must exist before MainMenuPage is first touched. Each row pairs
	 * by index with the same row of tabMenuCodes and must keep the same length.
	 */
	private static final String[][] tabMenuLabels = {
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DENGLU"),
		"查找好友",
		PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_MAIN"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")
		},
		{ "打开", "全部关闭", "关闭" },
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DENGLU"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ADD_ADDRESS"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_RELOD_ADDRESS"),
			"查找联系人",
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_MAIN"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")
		}
	};
	// tab menu command IDs
	private static final int[][] tabMenuCodes = {
		{ 1, 3, 2, 0 }, { 30, 32, 31 }, { 1, 901, 902, 3, 2, 0 } };

			   
	/**
	 * Rows pair by index with menuCodes; every row has the same length as its partner. Rows are
	 * chosen by fixed index: 0 for conversations, 1 and 2 for the buddy tab, 3, 4, 5, 8, 9 and 12
	 * for groups, and 6 and 10 in updateMenuFor.
	 */
	public static final String[][] menuLabels = {
		{ "打开", "全部关闭", "关闭" },
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HHGL"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HYGL"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_YHGLZ"),			
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_MY_PRESENCE"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_GRP_MODE"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SHZ"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_HELP_MAIN"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LOGOUT"), 
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")
				},
		{
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XJYHZ"), PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")
		},
		{"进入", "查看属性", "屏蔽群消息", "退出该群" },
		{ "重新申请", "查看属性", "退出该群" },
		{"进入", "查看属性", "屏蔽群消息", "退出该群", "搜索群组" },
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ADD_ADDRESS"),
		PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_RELOD_ADDRESS"),
		"查找联系人",
		PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SAVE_ADDRESS"), 
		PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DOWNLOAD_ADDRESS"),
		PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT") },
	      
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FSDX"),
		PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BDDH"), 
		PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INFO_ADDRESS"),
		PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_JWHU"),
		PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SCLXR"),
		PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT") },
		{ "搜索群组",
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")
		},	    
		{"重新申请", "查看属性", "退出该群", "搜索群组" },
		{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ADD_ADDRESS"),
		 PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_RELOD_ADDRESS"),
		 "查找联系人",
		 PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_QUIT")},		
		 
		{"进入", "查看属性", "解除屏蔽", "退出该群"},
		{"搜索群组", "查看属性", "解除屏蔽", "退出该群", "解除屏蔽" }
	
	};

	/**
	 * Each value is a command id passed to fireCommand or to a ScrollMenu. The right soft key
	 * fires the last id of the active row, so the last column of a row decides that key.
	 * onKeyPressed reads row 12 at index 4 directly.
	 */
	public static final int[][] menuCodes = {
		{ 30, 32, 31 },
		{ 100, 200, 300, 400, 500,600,700,0, 99},
		{300, 99},
		{ 11, 12,  16, 65549 },
		{65551, 12, 65549 },
		{ 11, 12,  16, 65549 ,14},
		{901,902,905,903,904, 99 },		
		{ 33, 34, 35, 36, 37, 99 },
		{14, 99},
		{65551, 12, 65549, 14},
		{901,902,905, 99},		
		{11, 12,  17, 65549},
		{14, 12,  17, 65549,17}		
	};

	/**
	 * Built at class load like the other tables, so every getString call here runs once, when the
	 * class initializes.
	 */
	public static final String[][] contextMenuLabels = {
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEND_MSG"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FSDX"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BDDH"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SJYL"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ADD_REMOVE_BL"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XGBDNC"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SZHYQX"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
			PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LXRZCC")
		},
		{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_JWHU"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ADD_REMOVE_BL"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_BUDDY")		  
		},
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_REMOVE_BLOCK"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LXRZCC")
		},
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FSDX"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BDDH")
		},
		new String[]{ },
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_RE_INVITE"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ADD_REMOVE_BL"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XGBDNC"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
				PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LXRZCC")
		},
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FSDX"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BDDH"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ADD_REMOVE_BL"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XGBDNC"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LXRZCC")
		},
		{ PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_VIEW_INFO"),			
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LXRZCC")
		},
		{PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FSDX"),
		 PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BDDH"),
		 PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INFO_ADDRESS"),
		 PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_JWHU"),
		 PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_ADDRESS")	},
		 {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SEND_MSG"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_VIEW_INFO"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_ADD_REMOVE_BL"),				  
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_XGBDNC"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SZHYQX"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_DEL_BUDDY"),
		  PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_LXRZCC")
	         },
		  {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BDDH")},   	
		  {PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_FSDX"),
		   PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_BDDH"),
		   PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_INFO_ADDRESS"),
		   PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.UI_SCLXR")}
	};

	public static final int[][] contextMenuCodes = {
		{ 10, 11, 82, 65548, 65549,  65564, 29, 65586, 30, 31, 15 },
		{ 14, 65549, 65564,  30, 15 },
		{ 65555, 65549,30, 31, 15 },		
		{ 81, 82, 15 },		
		{ 21,65549,65564,30,31},
		{21, 65549,65564,  29, 30, 31, 15},
		{ 11, 82, 65549,65564,29,30, 31, 15 },
		{ 65549,  30, 31 },
		{ 33, 34, 65571, 36, 37 },
		{ 10, 65549, 65564,  29, 65586, 30, 31},
		{ 82, 15 },
	     { 33, 34,35,37}
	};

	
	/**
	 * Recreated by each open call that gets past the reuse check, and painted before the current
	 * panel.
	 */
	public  BarPanel scroller;	
	/**
	 * Four slots indexed by tab number. setTab fills them by panel kind: 4 goes to slot 0, 1 or 3
	 * to slot 1, 5 to slot 2 and 6 to slot 3. A null slot is a tab that is not open.
	 */
	public  ItemPanel[] tabs;
	/**
	 * The panel last given to attachTo. paint draws it, paintScrollArrows reads its first item,
	 * and the group code takes the selected group's index from it.
	 */
	public ItemPanel currentPanel;
	
	/**
	 * Static so that open can read it on the reuse path. It always indexes tabs and must point at
	 * a non-null slot when setMenu(tabs[currentTab].kind) runs.
	 */
	public static int currentTab; // 当前的标签页

	

	/**
	 * Holds x, y, width and height, fixed once from the BarPanel and MainCanvas statics at class
	 * load. For example, a 240x320 screen with scrollY 0, barHeight 20 and rowHeight 20 gives y
	 * 22, width 233 and height 320-20-23-4 = 273.
	 */
	public static int[] tabBounds = {
		3,
		BarPanel.scrollY + BarPanel.barHeight+ 2, // 标签页顶部
		MainCanvas.screenWidth - 3 -4, // 标签页宽度
		MainCanvas.screenHeight
				- (BarPanel.scrollY + BarPanel.barHeight) // 标签页高度
				- (Config.rowHeight + 3) - 4
	};
	

	/**
	 * Null until the first open call. Later calls with any screen type reuse this object.
	 */
	private static MainMenuPage instance;
	
	/**
	 * Returns the shared page configured for screenType. A repeat call with the same type only
	 * refreshes the menu, and only for type 4.
	 */
	public static final synchronized MainMenuPage open(byte screenType)
			throws Exception {
		// Same type as last time: the tabs and scroller are kept, and the rest of the setup is
		// skipped.
		if(instance != null && instance.key == screenType) {
			if(instance.key == 4){
				if(currentTab == 0){
					instance.labels = tabMenuLabels[1];
					instance.commandIds = tabMenuCodes[1];
					// defaultCommand holds a command id, not a list index; FIRE runs command 30
					// here. A value of -1 makes FIRE open the menu instead.
					instance.defaultCommand = 30;
					
				}
				else {
					
					// A buddy must be selected here, because getCurrentBuddy returns null when no
					// BuddyList exists.
					ContactInfo buddy = instance.getCurrentBuddy();
					// A buddy with groupType -8 or relationType 3 gets tabMenu row 2, which has
					// the address-book entries. Every other buddy gets row 0.
					if(buddy.groupType != -8 && buddy.relationType != 3){
						instance.labels = tabMenuLabels[0];
						instance.commandIds = tabMenuCodes[0];
					}
					else {
						instance.labels = tabMenuLabels[2];
						instance.commandIds = tabMenuCodes[2];	
						
					}
					// Here FIRE runs command 1, the first code in both row 0 and row 2.
					instance.defaultCommand = 1;
				}
			}
			return instance;
		}
		// The instance is only constructed once. Switching type reuses it but still resets key and
		// the scroller below.
		if (instance == null) {
			instance = new MainMenuPage(screenType);
		}
		instance.key = screenType;
		// A new BarPanel on every setup call, so its state is not carried over from the previous
		// screen type.
		instance.scroller =  new BarPanel(instance);
		instance.scroller.setParent(instance);
		// Type 4 calls showFriendsTab, which dereferences tabs[1] without creating it. A friends
		// tab must already exist from an earlier type 5 open.
		if(screenType == 4 ){
			instance.subMenu = null;
			instance.title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.PRINOFEN_SMS");
			instance.labels = tabMenuLabels[0];
			instance.commandIds = tabMenuCodes[0];	
			instance.defaultCommand = 1;
			// Setting loaded here makes a later open(5) and updateMenuFor choose the tabMenu rows
			// instead of menuLabels[1].
			ChatSession.getInstance().selfProfile.score = 0;
			ChatSession.loaded = true;
			instance.showFriendsTab();
			// showFriendsTab calls setMenu(1), which under key 4 sets defaultCommand to -1. This
			// line restores 1 so that FIRE runs command 1 and does not open the menu.
			instance.defaultCommand = 1;
			
		}
		else if(screenType == 5){
			instance.subMenu = null;
			instance.title = PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.PRINOFEN");
			
			// With loaded set, the type 5 page uses the short tabMenu row 2. Otherwise it uses the
			// full nine-entry buddy menu.
			if(ChatSession.loaded){
				instance.labels = tabMenuLabels[2];
				instance.commandIds = tabMenuCodes[2];
			}
			else{
				instance.labels = menuLabels[1];
				instance.commandIds = menuCodes[1];
			}
			// showOrCreateFriendsTab does not call setMenu, so the labels chosen just above stay
			// in place.
			instance.showOrCreateFriendsTab();	
			// With -1, FIRE opens the menu instead of running a command.
			instance.defaultCommand = -1;
		}
		return instance;
	}
	

	/**
	 * Returns null before the first open call.
	 */
	public static final MainMenuPage getInstance() {
		return instance;
	}
	

	/**
	 * True as soon as any buddy has groupType above zero. Needs BuddyList.getInstance() to be
	 * non-null, because it is dereferenced at once.
	 */
	public final boolean hasUnreadBuddies() {
		ContactInfo[] buddies = BuddyList.getInstance().allBuddies;
		if (buddies != null && buddies.length > 0) {
			for (int i = 0; i < buddies.length; i++) {
				if (buddies[i].groupType > 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	// 构造函数
	private MainMenuPage(byte kind) throws Exception {
		super(kind, (byte) 11, "", null, null, -1);
		// The page handles its own menu commands.
		this.listener = this;
		// Only the array is made here. Every slot starts null until setTab or
		// showOrCreateFriendsTab fills slot 1.
		if (tabs == null) {
			tabs = new ItemPanel[4];
		}
	}
	
	// 显示好友列表标签页
	private void showFriendsTab() throws Exception {
		try {
				// Kind 1 makes setTab keep the panel in slot 1 and makes setMenu under key 4
				// choose tabMenu row 0.
				tabs[1].kind = 1;
				tabs[1].title =PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TREE_TABNAME");
			currentTab = 1;
			// attachTo must come before setMenu, because the menu is computed for the attached
			// tab.
			attachTo(tabs[1]);
			setMenu(tabs[1].kind);
			
		} catch (Exception e) {
			throw e;
		}
	}
	
	// 显示好友列表标签页,标签页不存在时先创建
	private void showOrCreateFriendsTab() throws Exception {
		try {
			if (tabs[1] == null) {
				// Kind 3 makes setTab store this panel in slot 1 and makes setMenu under key 5
				// call updateBuddyMenu.
				ItemPanel tab = new ItemPanel((byte) 3, PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TREE_TABNAME"));
				tab.setBounds(tabBounds[0], tabBounds[1], tabBounds[2],
						tabBounds[3]);
				BuddyList buddyList = BuddyList.attach(this);
				// The buddy list sits 1 px in and 2 px down inside the tab, and is 4 px shorter,
				// so it stays within the tab's frame.
				buddyList.setBounds(
						1, 2,
						tab.width, tab.height - 4);
				setTab(tab, false);
			} else {
				// Resets the kind that showFriendsTab may have changed to 1, so the type 5 menus
				// apply again.
				tabs[1].kind = 3;
				tabs[1].title =PrinofenMIDlet.instance.bundle.getString("COMPONENT_TEXT.TREE_TABNAME");
			}
			currentTab = 1;
			attachTo(tabs[1]);
			
		} catch (Exception e) {
			throw e;
		}
	}

	   public final void paint(Graphics g) {
	          // The incoming clip is saved so it can be restored after the panel is drawn with a
	          // full-screen clip.
	          int clipX = g.getClipX();
	          int clipY = g.getClipY();
	          int clipWidth = g.getClipWidth();
	          int clipHeight = g.getClipHeight();

	          this.paintBackground(g);
	          this.scroller.paint(g);
	          // 绘制前加载图标组
	          if(this.currentPanel != null)
	          {
	        	  
	        	try {
	        		ResourceManager.loadIconGroup();
	        	} catch(Exception e) {
	        		// If the icon group fails to load, the panel is skipped for this frame. The
	        		// clip has not been changed yet, so returning here leaves it intact.
	        		ResourceManager.iconLoaded = false;
	        		return;
	        	}
	        	if(ResourceManager.iconLoaded) {   	  
	        		  
		        	  // With a full-screen clip, topY is 0 and botY is the screen height. The
		        	  // panel is painted when its vertical span overlaps the screen. For example,
		        	  // a panel at y 22 with height 273 on a 320-high screen passes both tests.
		        	  g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			          int topY = g.getClipY();
			          int botY = g.getClipHeight();
			          int panelTopY = this.currentPanel.getAbsoluteY();
			           if(panelTopY + this.currentPanel.height >= topY){
		              if(panelTopY <= topY + botY){
		                   this.currentPanel.paint(g);
		              }
		           }
		           g.setClip(clipX, clipY, clipWidth, clipHeight);
	        	 }   

	      }
	                
	   }
	
	// 面板处理的按键事件
	public final boolean onKeyPressed(int keyCode) {
		
		// FIRE on the group tab of a type 5 page is handled here, before the base class. It opens
		// a menu for the selected group, or acts at once.
		if (currentTab == 2 && MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE && 
			 keyCode != Config.keySoftLeft && 
			 keyCode != Config.keySoftRight && 
			 instance.key == 5) {
			
			int index = this.currentPanel.getSelectedIndex();
			GroupInfo gi = GroupListLoader.getInstance().getGroupAt(index);
			if(gi != null)	{							
				
				// A memberStatus of 4 or higher gets the reapply/properties/quit menu from row 4.
				if(gi.memberStatus >= 4) {
					ScrollMenu subMenu2 = new ScrollMenu(this, gi.groupName, menuLabels[4],
							menuCodes[4]);
					MainCanvas.setOverlay(subMenu2);				
				} else {
					String groupNumber = StringUtil.uriToNumber(gi.groupNumber);
					
					ScrollMenu subMenu2=null;  
					// For a group with isGroupSet true, the command at row 12, index 4 is
					// dispatched straight away through onPointer, and no menu is shown.
					boolean isHave = ChatSession.getInstance().isGroupSet(groupNumber);
					if(isHave) {
						onPointer(1,menuCodes[12][4]);
					}else {
						subMenu2 = new ScrollMenu(this, gi.groupName, menuLabels[3],
								menuCodes[3]);
						MainCanvas.setOverlay(subMenu2);	
					}
					
				}
			}
		        // The key is always consumed here, even when no group is at the selected index.
		        return true;
		}
		
		// The group menu is recomputed before the key is handled. The soft-left branch below then
		// works on commandIds that match the current selection.
		if (currentTab == 2 && (keyCode == Config.keySoftLeft ||
				 keyCode == Config.keyCodeDown ||
				 keyCode == Config.keyCodeUp) && 
				 instance.key == 5) {
			updateGroupMenu();
		}
		
		// When the base class consumes the key, for example by moving the selection, the menu is
		// rebuilt for the current tab's kind.
		if (super.onKeyPressed(keyCode)) {
			this.setMenu(tabs[currentTab].kind);
			return true;
		} else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.LEFT) {
			moveToPrevTab();
			return true;			
		} else if (MainCanvas.instance.getGameAction(keyCode) == Canvas.RIGHT) {
			moveToNextTab();
			return true;			
		} else if (keyCode == Config.keySoftLeft) {
			// 如果有覆盖框, 则响应覆盖框
			if (MainCanvas.getOverlay() != null) {
				((ScrollMenu)MainCanvas.getOverlay()).handleFire();
				
			} else if (commandIds.length == 2) {
				fireCommand(commandIds[0]);
				
			} else if (commandIds.length > 1) {
				openMenu();
			}
			return true;
			
		} else if (keyCode == Config.keySoftRight) {
			// 如果有覆盖框, 则关闭覆盖框
			if (MainCanvas.getOverlay() != null) {
				MainCanvas.closeOverlay();
				
			} else if (commandIds.length > 0) {
				fireCommand(commandIds[commandIds.length - 1]);
			}
			return true;
			
		} else if(  MainCanvas.instance.getGameAction(keyCode) == Canvas.FIRE ) {
			// A defaultCommand of -1 means "open the menu". Any other value is a command id.
			if (defaultCommand == -1) {
				openMenu();
			} else {
				fireCommand(defaultCommand);
			}
			return true;
			
		}else {
			// Keys not handled here are left to the caller.
			return false;
		}		
	}
	
	// 移动到左边标签页,如果标签页不开放,则忽略操作
	private void moveToPrevTab() {
		// Clamped at 0. Only one slot back is checked: from tab 1 with tabs[0] null, the target
		// goes 0 → 1, and switchTab reattaches the same tab.
		int tab = Math.max(currentTab - 1, 0);
		if (tabs[tab] == null) { // 如果标签页未开放, 则忽略操作
			tab++;
		}
		switchTab(tab);
	}
	
	// 移动到右边标签页,如果标签页未开放,则忽略操作
	private void moveToNextTab() {
		// Clamped at the last slot, so from tab 3 the target stays 3, and the article tab is
		// rebuilt.
		int target = Math.min(currentTab + 1, tabs.length - 1);
		if (target == 2) /* 移动到群组标签 */{
			// Type 4 pages do not offer the group tab, so the move stays on tab 1.
			if (this.instance.key == 4) {
				target--;
			} else if (tabs[target] == null) {
				// The group list is built only the first time. resetTabs clears the slot so it is
				// built again after the next login.
				setTab(GroupListLoader.getInstance().buildGroupListView(), false);  
			}
		} else if (target == 3){ /* 移动到资讯标签 */
			// While reconnecting, the move is dropped. An alert is shown unless an Alert is
			// already on the display.
			if(ChatSession.reconnecting) {
				if( !(MainCanvas.display.getCurrent() instanceof Alert)) {
					ScreenController.showAlert("正在断线重连，请稍候再试。", (byte) 1);
				}
				return;
			}		
			// The article tab is rebuilt on every move to tab 3, not reused from tabs[3].
			setTab(getDefaultGroup(), false);
			
		} else if (tabs[target] == null) /* 如果标签页未开放, 则忽略操作 */{
			// Any other closed slot sends the target back one step.
			target--;
		}
		switchTab(target);
	}
	
	private ItemPanel getDefaultGroup() {
		ArticleBrowser ab = ArticleBrowser.getInstance();
		// A null or empty URL falls back to baseUrl before openArticles builds the panel.
		if (ab.currentUrl == null || ab.currentUrl.equals("")) {
			ab.currentUrl = ArticleBrowser.baseUrl;
		}
		return ab.openArticles();
	}

	// 指定菜单内容和命令列表
	public final void setMenu(byte action) {
		// Type 5 pages map the panel kind to a menu: 3 for buddies, 4 for conversations, 5 for
		// groups, 6 for articles.
		if(key == 5){
			switch (action) {
			case 3:
				updateBuddyMenu();				
				break;
			case 4:
				labels = MainMenuPage.menuLabels[0];
				commandIds = MainMenuPage.menuCodes[0];
				break;
			case 5:
				updateGroupMenu();
				break;
			case 6:
				// While articles are still loading, the previous labels and commands stay in
				// place.
				if(!ArticleBrowser.getInstance().loading) {
					labels = ArticleBrowser.getInstance().getButtonLabels();
					commandIds = ArticleBrowser.getInstance().getButtonActions();
				}
				break;
			default:
				break;
			}
			subMenu = null;
			MainCanvas.instance.repaint();
			return;
		}
		// On type 4 pages, only kinds 4 and 1 change the menu. Other kinds keep the current
		// labels, but the submenu is still cleared.
		if (action == 4) {
			  labels = tabMenuLabels[1];
			  commandIds = tabMenuCodes[1];
			  defaultCommand = -1;
		} else if (action == 1) {
			  labels = tabMenuLabels[0];
			  commandIds = tabMenuCodes[0];
			  defaultCommand = -1;
		}
		subMenu = null;
		MainCanvas.instance.repaint();
	}
	
	// 设定群组标签下的命令菜单
	private void updateGroupMenu() {
		// With no groups, row 8 has two entries, so soft-left fires its first id directly.
		if(GroupListLoader.getInstance().groupCount == 0) {
			  this.labels = menuLabels[8];
			  this.commandIds = menuCodes[8];		
		} else {
			int index = this.currentPanel.getSelectedIndex();
			GroupInfo gi = GroupListLoader.getInstance().getGroupAt(index);
			// A missing group, or memberStatus 4 or 5, gets the reapply menu in row 9.
			if(gi == null || gi.memberStatus == 5 || gi.memberStatus == 4){
				this.labels = menuLabels[9];
				this.commandIds = menuCodes[9];
			} else {			
				// The group's URI is turned into a number before the isGroupSet check. That check
				// picks row 5 or row 12.
				String groupNumber = StringUtil.uriToNumber(gi.groupNumber);
				boolean isHave = ChatSession.getInstance().isGroupSet(groupNumber);
				if(!isHave) {
					  this.labels = menuLabels[5];
					  this.commandIds = menuCodes[5];
				}else {
					 this.labels = menuLabels[12];
					 this.commandIds = menuCodes[12];
				}
			}
		}
		
		if (subMenu != null) {
			subMenu = null;
		}
		
		// FIRE opens the menu on this tab.
		defaultCommand = -1;
	}

	// 设定好友标签下的命令菜单
	public final void updateBuddyMenu() {
		// With no selected buddy, row 2 has only two entries, so soft-left fires 300 and
		// soft-right fires 99.
		if (this.getCurrentBuddy() == null) {
			labels = MainMenuPage.menuLabels[2];
			commandIds = MainMenuPage.menuCodes[2];
		} else {
			ItemPanel buddyList = this.getCurrentTab();
			// The tab's first item decides the menu: a BuddyList gets the buddy-list menu,
			// anything else the conversation menu.
			Component headComp = buddyList.items[0];
			if (headComp instanceof BuddyList) {
				this.updateBlockedMenu();
			} else {
				labels = MainMenuPage.menuLabels[0];
				commandIds = MainMenuPage.menuCodes[0];
			}
		}
		
		if (subMenu != null) {
			subMenu = null;
		}
		
		defaultCommand = -1;
	}
	
	// 设定好友列表的主菜单
	public final void updateBlockedMenu() {
		getCurrentBuddy();
		// Always the nine-entry buddy-list menu, whatever buddy is selected.
		labels = MainMenuPage.menuLabels[1];
		commandIds = MainMenuPage.menuCodes[1];
	}
	
	// 注销时清除群组和资讯标签页, 重新登录后再生成
	public final void resetTabs() {
		// Clears the group and article slots so they are rebuilt on the next visit.
		tabs[2] = null;
		tabs[3] = null;
	}
	
	// 获取当前标签页面板
	public final ItemPanel getCurrentTab() {
		return this.currentPanel;
	}
	
	// 获取当前的联系人好友
	public final ContactInfo getCurrentBuddy() {
		ContactInfo buddy = null;
		// Null when no BuddyList exists. Otherwise it is whatever getSelectedBuddy returns.
		if (BuddyList.getInstance() != null) {
			buddy = BuddyList.getInstance().getSelectedBuddy();
		}
		return buddy;
	}
	
	// 设定标签页内容
	public final void setTab(ItemPanel panel, boolean repaint) {
		// A panel of any kind other than 1, 3, 4, 5 or 6 is not stored anywhere.
		if(panel.kind == 4){ //会话
			tabs[0] = panel;
		} else if (panel.kind == 1 || panel.kind == 3) {
			tabs[1] = panel;
		} else if(panel.kind == 5){//群组
			tabs[2] = panel;
		}
		else if(panel.kind == 6){
			tabs[3] = panel;
		}
		if (repaint) {
			MainCanvas.instance.repaint();
		}
	}	
	
	public final void switchTab(int tab) {
		// Moving to tab 0 while it is closed keeps the current tab. When it is open, the first
		// unread conversation is selected.
		if (tab == 0) {
			if (tabs[0] == null) { // 如果新消息标签还没有生成,则抛弃操作
				tab = currentTab;
			}
			else {
				ConversationList.getInstance().selectFirstUnread(); // 选择一个未读消息
			}
		} else {
			// Going from conversations to friends releases the emotion image group.
			if(tab == 1 && currentTab == 0) {	
				ResourceManager.releaseEmotionGroup();
			}
		}
		
		currentTab = tab;

		if (tab == 3) {
			ArticleBrowser.refreshButtons();
		}
		
		// 调整领先显示的标签页
		if (BarPanel.firstVisible > tab) {
			BarPanel.firstVisible--;
		}
		if ((tab - BarPanel.firstVisible) >= BarPanel.visibleCount) {
			BarPanel.firstVisible = Math.min(BarPanel.firstVisible + 1, tabs.length - BarPanel.visibleCount);
		}
		// A closed conversation tab is never the first one shown.
		if (BarPanel.firstVisible == 0 && tabs[0] == null) {
			BarPanel.firstVisible = 1;
		}
		
		// tabs[tab] must be non-null, because attachTo calls setParent on it.
		attachTo(tabs[tab]); // 设定选中的标签为显示标签
		setMenu(tabs[currentTab].kind); // 切换面板菜单
		MainCanvas.instance.repaint();
	}
	

	
	public final void attachTo(ItemPanel panel) {
		// The panel becomes both the parent and items[0], so the base class passes key handling to
		// it. The selection resets to that single item.
		parent2 = currentPanel = panel;
		items[0] = panel;
		selected2 = 0;
		panel.setParent(this);
	}
	
	/**
	 * 绘制三角形上下滚动标记
	 * @param g
	 */
	public final void paintScrollArrows(Graphics g) {
		// Draws an up arrow and a down arrow side by side in the bottom row. Their colours follow
		// the scroll position, and nothing is drawn when the content fits.
		try{
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			
			if (this.currentPanel == null ) {
				return;
			}
			//1.得到当前滚动条的offset
			int scrollOffset;
			int scrollableHeight; // 列表可滚动范围
			BuddyList contactStore = null;
			Component headComp = this.currentPanel.items[0];
			if (headComp instanceof BuddyList) {
				contactStore = (BuddyList) headComp;
				if (contactStore.rows == null || contactStore.rows.size() == 0) {
					return;
				}
				// The overflow is the last group's offset plus the header, plus its member rows if
				// expanded, minus the visible height. For example, 200 + 20 + 3 × 20 - 250 = 30.
				Vector lastRow = (Vector) contactStore.rows.elementAt(contactStore.rows.size() -1);
				int[] metrics = (int[])lastRow.elementAt(0);
				scrollableHeight = metrics[2];
				scrollableHeight += contactStore.headerHeight;
				// 最后一组展开时加上其成员行的高度
				if(metrics[5] == 1 ) {
					scrollableHeight += (lastRow.size() -1) * contactStore.rowHeight;
				}

				scrollableHeight -= contactStore.height;
				// 如果没有溢出, 则无需显示标记
				if (scrollableHeight <= 0 && contactStore.scrollOffset <= 0) { 
					return;
				}
				scrollOffset = contactStore.scrollOffset;
			}else {
			// 如果没有溢出, 则无需显示标记
			scrollableHeight = this.currentPanel.getHeight2()
						- this.currentPanel.height;
				if (scrollableHeight <= 0) {
					return;
				}
				scrollOffset = this.currentPanel.scrollOffset;
			}
			// Maps the offset to 0–255: 15 of 30 gives 127. At the top, the up arrow is 0xFFFFFF
			// and the down arrow is 0x0000FF, and the colours swap as the list scrolls to the end.
			int scrollRatio = scrollOffset *255/ scrollableHeight;
			int colorBefore=(255 - scrollRatio << 16) +
					(255 - scrollRatio << 8) + 0xFF;
			int colorAfter=(scrollRatio << 16) + (scrollRatio << 8) + 0xFF;
			Font f = g.getFont();
			int rowIdx= f.getHeight();
			// The arrow size comes from the font height: height 16 gives half = 13 × 3 / 5 = 7, so
			// each arrow is 14 px tall.
			int half = ((rowIdx - 3)*3/5);
			int arrowX = (width -half*3/2-1)/2;
			int startY=height- Config.rowHeight+(Config.rowHeight - half*2-1)/2;
			upArrowX = arrowX - half/2;
			upArrowTop = startY;
			upArrowWidth = half;
			upArrowHeight = half*2;
			
			// While busy, a pointer within the arrow's x range draws an orange frame around it.
			if( Config.busy && MainCanvas.pointerX >= upArrowX &&
					MainCanvas.pointerX <= upArrowX + upArrowWidth ) {
				g.setColor(0xFF6633);
				g.drawRect(upArrowX-2, upArrowTop, upArrowWidth+4, upArrowHeight);	
			}		
			g.setColor(colorBefore);
			// Each line is i/3 pixels wide on each side, growing downward, so the tip points up.
			for(int i=0;i<half*2;i++) {
				g.drawLine(arrowX-i/3,startY+i,arrowX+i/3,startY+i);
			}
			
			// The down arrow sits to the right, half × 5/4 + 1 px away. Its lines are drawn upward
			// from the bottom, so its tip points down.
			startY=startY+2*half;
			arrowX = arrowX+half*5/4+1;
			downArrowX = arrowX - half/2;
			arrowTop = startY - 2*half;
			arrowWidth = half;
			arrowHeight = half*2;
			
			if (Config.busy && MainCanvas.pointerX >= downArrowX &&
					MainCanvas.pointerX <= downArrowX + arrowWidth) {
				g.setColor(0xFF6633);
				g.drawRect(downArrowX - 2, arrowTop,
						arrowWidth + 4, arrowHeight);
			}
			g.setColor(colorAfter);
			for(int i=0;i<half*2;i++) {
				g.drawLine(arrowX-i/3,startY-i,arrowX+i/3,startY-i);
			}
		} catch(Exception e) {
		}
	}

	
	 public final void updateMenuFor(ContactInfo buddy) {
		 // The argument is replaced by the current selection. With loaded set, the buddy must be
		 // non-null.
		 buddy = this.getCurrentBuddy();
		 if(ChatSession.loaded){
			 if(buddy.groupType != -8 && (buddy.relationType != 3)){
				 labels = tabMenuLabels[0];
				 commandIds = tabMenuCodes[0];
			 }
			 else {
				 labels = tabMenuLabels[2];
				 commandIds = tabMenuCodes[2];	
			 }
		 }
		 else if(key == 5) {
				// prinofenMode is on when client_config value 2 is "-1", or when it is "0" while
				// not paused. It picks the shorter row 10 instead of row 6.
				boolean prinofenMode = false;
				// prinofenMode is on when client_config value 2 is "-1", or "0" while not paused.
				if(!ChatSession.isPaused &&
						ChatSession.getConfigValue("client_config",(byte) 2).equals("0"))
					prinofenMode = true;	
	            if(ChatSession.getConfigValue("client_config",(byte) 2).equals("-1") )
				          prinofenMode = true;			
	            // Nothing changes when no buddy is selected or no labels are set yet.
	            if(buddy != null && labels != null){
					if(buddy.uri != null) {
						// A buddy with a URI and relationType 3 gets the address-book menus. Any
						// other buddy with a URI gets the buddy-list menu.
						if (buddy.relationType == 3) {
							if(!ChatSession.loaded) {
								if (prinofenMode) {
									labels = menuLabels[10];
									commandIds = menuCodes[10];									
								}else {
									labels = menuLabels[6];
									commandIds = menuCodes[6];
								}
							} else{
								labels = tabMenuLabels[2];
								commandIds = tabMenuCodes[2];								
							}
						}						
						else {
							labels = menuLabels[1];
							commandIds = menuCodes[1];
						}
					} else {
						// A buddy without a URI counts as an address-book entry only when its
						// groupType is -8.
						if(buddy.groupType == -8) {
							if (prinofenMode) {
								labels = menuLabels[10];
								commandIds = menuCodes[10];								
							}else {
							    labels = menuLabels[6];
							    commandIds = menuCodes[6];
							}
						}
						else {
							labels = menuLabels[1];
							commandIds = menuCodes[1];
						}						
					}
					
					
					if (subMenu != null) {
						subMenu = null;
					}
	            
		      }
		 }
     }
	
	// 指定选择的标签索引
	public final void selectTab(int index) {
		// Works like switchTab, but it jumps straight to a chosen index and can build the group
		// tab.
		int nextTab = index;
		if (nextTab == 0) { // 移动到消息标签
			if (tabs[0] == null) { // 如果新消息标签还没有生成,则抛弃操作
				nextTab = currentTab;
			}
			else {
				ConversationList.getInstance().selectFirstUnread(); // 选择一个未读消息
			}
		} else if (nextTab == 2) {// 移动到群组标签
			if (this.instance.key != 4) {
				if (tabs[2] == null) {
					setTab(GroupListLoader.getInstance().buildGroupListView(), false);   
				}

			}
		} else if (nextTab == 3){ /* 移动到资讯标签 */
			if(ChatSession.reconnecting) {
				if( !(MainCanvas.display.getCurrent() instanceof Alert)) {
					ScreenController.showAlert("正在断线重连，请稍候再试。", (byte) 1);
				}
				// Returns before currentTab changes, so the current tab and its menu stay.
				return;
			}		
			setTab(getDefaultGroup(), false);
			
		} 
		
		currentTab = nextTab;
		
		if (nextTab == 3) {
			ArticleBrowser.refreshButtons();
		}
		
		// 调整领先显示的标签页
		if (BarPanel.firstVisible > nextTab) {
			BarPanel.firstVisible--;
		}
		// Here the window test adds firstVisible to the tab index. For example, with firstVisible
		// 1, visibleCount 3 and nextTab 2: 1 + 2 >= 3, so firstVisible becomes min(2, 1) = 1.
		if ((BarPanel.firstVisible + nextTab) >= BarPanel.visibleCount) {
			BarPanel.firstVisible = Math.min(BarPanel.firstVisible + 1, tabs.length - BarPanel.visibleCount);
		}
		if (BarPanel.firstVisible == 0 && tabs[0] == null) {
			BarPanel.firstVisible = 1;
		}
		
		attachTo(tabs[nextTab]);	// 设定选中的标签为显示标签
		setMenu(tabs[nextTab].kind); // 切换面板菜单
		MainCanvas.instance.repaint();
	}
	
	public final void scrollListTo(int y) {
		ConversationList list = ConversationList.getInstance();
		// y is relative to the list. A touch below the last row or below the list's height is
		// ignored.
		if (y < 0 || y > Math.min(list.height, list.getHeight2())) {
			return; // 只允许滚动列表内容
		}
		
		int rowHeight = list.itemHeight; // 列表每行的行距像素宽度
		// For example, y 45, scrollOffset 30 and itemHeight 25 give row (45 + 30) / 25 = 3.
		int rowIndex = (y + list.scrollOffset) / rowHeight;
		int[] rowPositions = list.itemOffsets;
		
		// 如果不是当前行，则选中该行并按需滚动列表
		if (rowIndex != list.getSelectedIndex()) {
			// If the row above is fully visible, only the selection moves. If only the row itself
			// is visible, the list scrolls so the row above shows too. Otherwise the list scrolls
			// to the row's top.
			if (rowPositions[rowIndex] - rowHeight >= list.scrollOffset) { // 如果该行的前一行完整显示,则只选中该行
				list.selected2 = rowIndex;
			} else if (rowPositions[rowIndex] >= list.scrollOffset && rowIndex >= 1) {
				// 如果该行完整显示,则滚动一行,确保前一行也完整显示
				list.setScrollOffset(rowPositions[rowIndex] - rowHeight);
				list.selected2 = rowIndex;
			} else { // 否则滚动到该行
				list.setScrollOffset(rowPositions[rowIndex]);
				list.selected2 = rowIndex;
			}
			// Clears the secondary selection so the newly chosen row is the only one marked.
			list.selected3 = null;
			return;
		}

		// A touch on the row that is already selected is passed on as a drag.
		MainCanvas.instance.onPointerDragged(
				MainCanvas.pointerX, MainCanvas.pointerY);
	}
	
	public final void openItemAt(int y) {
		ConversationList list = ConversationList.getInstance();
		// Touches outside the list content are ignored, as in scrollListTo.
		if (y < 0 || y > Math.min(list.height, list.getHeight2())) {
			return;
		}
		
		int rowHeight = list.itemHeight; // 列表每行的行距像素宽度
		int rowIndex = (y + list.scrollOffset) / rowHeight;
		// Only a second tap on the selected row opens the conversation menu, titled with the class
		// name.
		if (rowIndex == list.getSelectedIndex()) {
			ScrollMenu menu = new ScrollMenu(this, this.getClass().getName(), menuLabels[0], menuCodes[0]);
			MainCanvas.setOverlay(menu);
		}
	}
}
