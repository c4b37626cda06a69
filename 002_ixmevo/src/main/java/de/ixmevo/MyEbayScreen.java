package de.ixmevo;

import de.dranorex.event.MenuListener;
import de.dranorex.gui.Button;
import de.dranorex.gui.Component;
import de.dranorex.gui.Container;
import de.dranorex.gui.Label;
import de.dranorex.gui.Panel;
import de.dranorex.gui.Screen;
import de.ixmevo.misc.Client;
import de.ixmevo.misc.ConnectorException;
import de.ixmevo.misc.EbayPanel;
import de.ixmevo.misc.HttpConnector;
import de.ixmevo.objects.EbayItem;
import de.ixmevo.objects.ItemData;
import de.ixmevo.objects.SyncItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;

public class MyEbayScreen extends BaseScreen implements MenuListener {
	private String[] mainMenuItems = {
			Messages.getText("MENU_UPDATE_MY"),
			Messages.getText("MENU_PRODUCT_ACTIONS"),
			Messages.getText("MENU_SHOW"),
			Messages.getText("MENU_SETTINGS"),
			Messages.getText("MENU_HELP"),
			Messages.getText("MENU_ABOUT"),
			Messages.getText("MENU_EXIT") };

	private String[] filterMenuItems = {Messages.getText("MENU_ITEMS_BIDDING_ON"), Messages.getText("MENU_ITEMS_WATCHING_ON"), Messages.getText("MENU_ITEMS_WON"), Messages.getText("MENU_ITEMS_DWIN")};
	private String[] itemMenuItems = {Messages.getText("MENU_GOTO_ITEM"), Messages.getText("MENU_HIDE"), Messages.getText("MENU_REMOVE_F_WATCHLIST")};
	private String pendingMessage = null;
	private short itemCounter = 0;
	private short page = 1; // counter to set current page
	private short pageCount = 0; // counter to set max pages on sum up, depends on item count / limit
	private short limitStart = 0; // index of the first item shown on the current page
	private short lastLimitStart = 0; // previous value of limitStart
	private short limitSpan = (short)(Client.rowHeight - 1); // span of items shown on one page
	// define data types for: Bidding - watching - win - dwin
	private final short typeBidding = 0;
	private final short typeWatching = 1;
	private final short typeWon = 2;
	private final short typeLost = 0;
	private final short typeLimitPage = 1;
	// Attributes for the Synch history
	private Stack offsetHistory;
	private Stack pageHistory;
	private EbayItem selectedItem;

	// Attributes for switch between load modes
	private short loadMode = 0; // 0 = fullsynch // 1 = page to page synch // 2 = Single Synch
	private short loadState = 0; // 0 = reading the record store // 1 = syncing with the server

	private Component biddingHeader = null, watchingHeader = null, winHeader = null, lostHeader = null;
	private int itemTotal = 0;
	private boolean biddingEmptyShown = false, watchingEmptyShown = false, winEmptyShown = false, lostEmptyShown = false;
	private short biddingStart = 0, watchingStart = 0, winStart = 0, lostStart = 0;
	private boolean prevPagePending = false;

	public MyEbayScreen() {
		super(Messages.getText("TITLE_MYEBAY"), 2, true);
		setBackgroundColor(16777215);
		setMenuItems(BaseScreen.HIGHLIGHTED, mainMenuItems);
		setTitle("", -2);
		EbayMain.screenStack.removeAllElements();
		app.showScreen(this);
	}

	/**
	 * Loads the items out of the record store and, if requested, from the server.
	 * loadMode 0 fetches the status first, 1 loads one page, 2 only tracks the selected item.
	 */
	public void loadData() {
		if (isLoaded)
			return;
		isCancelled = false;
		ByteArrayOutputStream bo = null;
		DataOutputStream d_out = null; // for serialization


		try {
			if (loadMode == 2)
				setLastViewedAuction(selectedItem.getItemId()); // track selected auction

			if (!isHeapChanged && !Client.hasMore) { // reading Q-Store Parameters on creation

				loadState = 0;
				cancelCommand();

				// load bidding items
				if (Client.watchItems.isEmpty()) {
					Client.watchItems.removeAllElements();
					data = myStore.read((byte)5);
					if (data != null) {
						int itemCount = data.readByte();
						for (int ii = 0; ii < itemCount; ii++) {
							EbayItem tempItem = new EbayItem();
							tempItem.read(data);
							Client.watchItems.addElement(tempItem);
						}
						System.out.println("[MyEbaySlide] Successfully readed -->" + itemCount + "<-- Bidding on Items out of Store");
					} else {
						System.out.println("[MyEbaySlide] Sorry no Bidding Items in the RecordStore found...");
					}
				}

				// load watched items
				if (Client.activeItems.isEmpty()) {
					Client.activeItems.removeAllElements();
					data = myStore.read((byte)4);
					if (data != null) {
						int itemCount = data.readByte();
						for (int ii = 0; ii < itemCount; ii++) {
							EbayItem tempItem = new EbayItem();
							tempItem.read(data);
							Client.activeItems.addElement(tempItem);
						}
						System.out.println("[MyEbaySlide] Successfully readed -->" + itemCount + "<-- Watched Items out of Store");
					} else {
						System.out.println("[MyEbaySlide] Sorry no Watched Items in the RecordStore found...");
					}
				}

				// Load winned Items
				if (Client.closedItems.isEmpty()) {
					Client.closedItems.removeAllElements();
					data = myStore.read((byte)13);
					if (data != null) {
						int itemCount = data.readByte();
						for (int ii = 0; ii < itemCount; ii++) {
							EbayItem tempItem = new EbayItem();
							tempItem.read(data);
							Client.closedItems.addElement(tempItem);
						}
						System.out.println("[MyEbaySlide] Successfully readed -->" + itemCount + "<-- Items winned out of Store");
					} else {
						System.out.println("[MyEbaySlide] Sorry no Winned Items in the RecordStore found...");
					}
				}

				// Load didn't WIn Items
				if (Client.endedItems.isEmpty()) {
					Client.endedItems.removeAllElements();
					data = myStore.read((byte)14);
					if (data != null) {
						int itemCount = data.readByte();
						for (int ii = 0; ii < itemCount; ii++) {
							EbayItem tempItem = new EbayItem();
							tempItem.read(data);
							Client.endedItems.addElement(tempItem);
						}
						System.out.println("[MyEbaySlide] Successfully readed -->" + itemCount + "<-- Items didn't Win out of Store");
					} else {
						System.out.println("[MyEbaySlide] Sorry no didn' WIn Items in the RecordStore found...");
					}
				}


				// Load the limits and synched items
				data = myStore.read((byte)16);
				if (data != null) {
					Client.pageNumber = data.readShort();
					Client.menuIndex = data.readShort();
					Client.scrollPosition = data.readShort();
					Client.totalPages = data.readShort();

					// synched items readed
					int itemCount = data.readShort();

					for (int ii = 0; ii < itemCount; ii++) {
						SyncItem tempItem = new SyncItem();
						tempItem.read(data);
						Client.sessionItems.addElement(tempItem);
					}

					String str = "[MyEbaySlide] LIMITS OUT OF THE RECORDSTORE";
					str += "\n             Bidding Items --> on Server: " + Client.pageNumber;
					str += "\n             Watched Items --> on Server: " + Client.menuIndex;
					str += "\n             Win Items:    --> on Server: " + Client.scrollPosition;
					str += "\n             Lost Items:   --> on Server: " + Client.totalPages;
					str += "\n             Item Overall Count: " + itemTotal;
					str += "\n             Pages by current Limit: " + pageCount;
					str += "\n             My Ebay Limit setted: " + Client.rowHeight;
					str += "\n             SYNCH MYEBAY ITEMS: " + Client.sessionItems.size() + "";
					System.out.println(str);



				} else {
					System.out.println("[MyEbaySlide] Sorry no synch data found...");
				}
				hideImage();

				Client.hasMore = true;
			}

			
			// =========================== S E R V E R =====================================
			if (isHeapChanged && loadMode != 2) { // synch with the whole server data

				loadState = 1; // set syncing stage
				// 1. show loading Screen
				showLoadingImage(Messages.getText("LOADING_MYEBAY_TITLE"), Messages.getText("LOADING_MYEBAY_SUBTITLE"), Messages.getText("LOADING_MYEBAY_MESSAGE"), Messages.getText("LOADING_MYEBAY_INFO"), 5);
				if (isCancelled)
					return;

				// 2. Load myebaystatus from the Backend
				switch (loadMode) {
					case 0: // loads the status first

						page = 1; // loading page start always the begining
						limitStart = 0; // set loading list always to begining


						// clear synch history stacks for page to page
						offsetHistory = null;
						pageHistory = null;
						offsetHistory = new Stack();
						pageHistory = new Stack();

						super
								.sendRequest(Client.title + "getmyebaystatus.do?appID=" + Client.currentStep + "&pin=" + (Client.currentUser == null ? "0" : Client.currentUser) + "&username=" + (Client.primaryId == null ? "0" : HttpConnector
										.encode(Client.primaryId)) + "&password=" + (Client.secondaryId == null ? "0" : HttpConnector.encode(Client.secondaryId)));
						if (isCancelled)
							return;

						String[] tempStr = connection.readLines();
						if (isCancelled)
							return;

						int cardinality = 0;

						if (connection.getStatus() == 0) {

							// Clear old Data
							Client.sessionItems.removeAllElements();
							Client.watchItems.removeAllElements();
							Client.activeItems.removeAllElements();
							Client.closedItems.removeAllElements();
							Client.endedItems.removeAllElements();

							String bidding = tempStr[tempStr.length - 5];
							String watching = tempStr[tempStr.length - 4];
							String won = tempStr[tempStr.length - 3];
							String lost = tempStr[tempStr.length - 2];
							// parse fetchlist by mobile phone and set to the stores
							String[] storeBidding = HttpConnector.split(bidding, '|');
							String[] storeWatching = HttpConnector.split(watching, '|');
							String[] storeWon = HttpConnector.split(won, '|');
							String[] storeLost = HttpConnector.split(lost, '|');

							Client.pageNumber = parseItems(storeBidding, typeBidding);
							Client.menuIndex = parseItems(storeWatching, typeWatching);
							Client.scrollPosition = parseItems(storeWon, (short)2);
							Client.totalPages = parseItems(storeLost, (short)3);

							// setting limits for the headers and screen to display
							this.biddingStart = 0;
							this.watchingStart = Client.pageNumber;
							this.winStart = (short)(Client.pageNumber + Client.menuIndex);
							this.lostStart = (short)(Client.pageNumber + Client.menuIndex + Client.scrollPosition);
							this.itemTotal = Client.pageNumber + Client.menuIndex + Client.scrollPosition + Client.totalPages;


							setCardinality(Short.parseShort(tempStr[tempStr.length - 1]));
							this.pageCount = (short)(itemTotal / Client.rowHeight);
							if (itemTotal % Client.rowHeight > 0)
								this.pageCount++;

							cardinality = 0;
							if (tempStr[0].equals("0")) {
								// nop
							} else {
								// all but the last five lines are auctions
								cardinality = tempStr.length - 5;

							}

							hideLoadingScreen();

							String str = "[MyEbaySlide] Received the following LIMITS from Backend";
							str += "\n             Bidding Items --> on Server: " + Client.pageNumber;
							str += "\n             Watched Items --> on Server: " + Client.menuIndex;
							str += "\n             Win Items:    --> on Server: " + Client.scrollPosition;
							str += "\n             Lost Items:   --> on Server: " + Client.totalPages;
							str += "\n             Item Overall Count: " + itemTotal;
							str += "\n             Pages by current Limit: " + pageCount;
							str += "\n             My Ebay Limit setted: " + Client.rowHeight;
							System.out.println(str);


							// clear old Auctions
							Client.auctionList.removeAllElements();
							// erase mobile phone
							clearStore((byte)12);
							if (cardinality > 0) {
								synchronized (this) {
									cancelCommand();
									bo = myStore.openOutput(cardinality, (byte)12);
									d_out = new DataOutputStream(bo);

									for (int y = 0; y < cardinality; y++) {
										ItemData item = new ItemData(tempStr[y]);
										// load in Client data
										Client.auctionList.addElement(item);
										// serialize each element
										d_out.write(item.toBytes());
									}

									d_out.flush();
									bo.flush();
									// store at once
									myStore.write(bo.toByteArray(), (byte)12);
									hideImage();
								}
							}
						} // ready my stuff loading

						else {
							throw new ConnectorException(connection.getStatus());
						}



					default:
						break;
				}


				// 3. Get myEbay Data of the Backend
				String urlGet = Client.title + "getmyebay.do?appID=" + Client.currentStep;
				urlGet += "&pin=" + (Client.currentUser == null ? "0" : Client.currentUser);
				urlGet += "&username=" + (Client.primaryId == null ? "0" : HttpConnector.encode(Client.primaryId));
				urlGet += "&password=" + (Client.secondaryId == null ? "0" : HttpConnector.encode(Client.secondaryId));
				// set params and ranges (offset + length)
				urlGet += "&offset=" + limitStart; // from point:
				urlGet += "&length=" + Client.rowHeight;
				urlGet += "&width=" + Client.itemsPerPage;
				super.sendRequest(urlGet);

				// status 0 = okay
				int statusCode = connection.getStream().readInt();
				System.out.println("---------------------------------->" + statusCode);

				if (statusCode != 0)
					throw new ConnectorException(statusCode);
				super.itemDetails = readItemDetails(connection.getStream());
				int respCode = super.itemDetails.length;

				// 3. Load data list
				String[] tempStr = connection.readLines();

				setCardinality(Short.parseShort(tempStr[tempStr.length - 1]));

				EbayItem[] ebItems = new EbayItem[respCode];
				int b_counter = 0, w_counter = 0, wo_counter = 0, l_counter = 0;

				for (int i = 0; i < ebItems.length; i++) {
					ebItems[i] = new EbayItem(tempStr[i], (short)0);

					if (ebItems[i].getType() == 0)
						b_counter++;
					if (ebItems[i].getType() == 1)
						w_counter++;
					if (ebItems[i].getType() == 2)
						wo_counter++;
					if (ebItems[i].getType() == 3)
						l_counter++;
				}

				String str = "[MyEbaySlide] Readed and catogorize the following Items";
				str += "\n             Bidding Items --> : " + b_counter;
				str += "\n             Watched Items --> : " + w_counter;
				str += "\n             Win Items:    --> : " + wo_counter;
				str += "\n             Lost Items:   --> : " + l_counter;
				System.out.println(str);


				setPanel(new EbayPanel(0, 0, 0));

				// transfer current item details to Client Data()
				for (int i = 0; i < respCode; i++) {
					ebItems[i].setDetails(super.itemDetails[i]);


					if (ebItems[i].isRemoved())
						Client.removeAuction(ebItems[i].getItemId());

					// adds item to the right Store
					Client.addItem(ebItems[i]);
					markSynced(ebItems[i].getItemId());
				}

				resetTimer();
				sortItemsbyPriority();
				drawLastSynch();
				updateMenu();
				setGeneralCommands();
				hideLoadingScreen();


				str = "[MyEbaySlide] Storing Items on the Mobile Phone";
				str += "\n             Bidding Items --> " + Client.watchItems.size();
				str += "\n             Watched Items --> " + Client.activeItems.size();
				str += "\n             Win Items:    --> " + Client.closedItems.size();
				str += "\n             Lost Items:   --> " + Client.endedItems.size();
				System.out.println(str);

				System.out.println("[MyEbaySlide] All Data reveived and ready for build up the Screens!");
			}

			if (!isHeapChanged) {
				this.biddingStart = 0;
				this.watchingStart = Client.pageNumber;
				this.winStart = (short)(Client.pageNumber + Client.menuIndex);
				this.lostStart = (short)(Client.pageNumber + Client.menuIndex + Client.scrollPosition);
				this.itemTotal = Client.pageNumber + Client.menuIndex + Client.scrollPosition + Client.totalPages;

				// set the page calc
				this.pageCount = (short)(itemTotal / Client.rowHeight);
				if (itemTotal % Client.rowHeight > 0)
					this.pageCount++;

				// clear synch history stacks for page to page
				offsetHistory = new Stack();
				pageHistory = new Stack();

				String str = "[MyEbaySlide] Readed the following Items out of the RecordStore / Heap";
				str += "\n             Bidding Items --> " + Client.watchItems.size();
				str += "\n             Watched Items --> " + Client.activeItems.size();
				str += "\n             Win Items:    --> " + Client.closedItems.size();
				str += "\n             Lost Items:   --> " + Client.endedItems.size();
				System.out.println(str);
			}
			rebuildScreen();

		} // end try

		catch (Throwable tr) {


			System.out.println("[MyEbaySlide] ");
			tr.printStackTrace();
			tr.toString();
			showError(tr);
			return;
		} finally {
			finishLoading();
			try {
				if (data != null)
					data.close();
				if (d_out != null)
					d_out.close();

				bo.reset();

				data = null;
			} catch (Throwable t) {
			}

			// reset loading state
			Client.busy = false;
			isHeapChanged = false;
			isLoaded = true;
		}
	}

	private boolean isItemVisible() {
		// check of drawnup item is inside the selected page range
		if ((itemCounter >= limitStart) && (itemCounter <= (limitStart + limitSpan))) {
			System.out.println("[MyEbaySlide][Drawing Item] itemscount: " + itemCounter + " ---- limitstart:" + limitStart);
			return true;
		} else {
			System.out.println("[MyEbaySlide][NOT DRAWED] itemscount: " + itemCounter + " ---- limitstart:" + limitStart);
			return false;
		}
	}

	/**
	 * adds bidding items to panel
	 */
	private void addBiddingItems() {
		boolean someItemDrawed = false;


		// draw header
		biddingHeader = addHeader(Messages.getText("TEXT_MYEBAY_HEADER_BIDDING"));
		if (Client.watchItems.isEmpty() && (isItemVisible() || biddingEmptyShown)) {
			addEmptyMessage("TEXT_MYEBAY_NOITEMS_BIDDING");
			return;
		} else
			if (Client.watchItems.size() <= 0 && (isItemVisible() || biddingEmptyShown)) {
				addEmptyMessage("TEXT_MYEBAY_NOITEMS_BIDDING");
				return;
			}
		// draw normal items
		if (Client.watchItems.size() > 0) {
			for (int i = 0; i < Client.watchItems.size(); i++) {
				EbayItem tmp = (EbayItem)Client.watchItems.elementAt(i);


				if (!tmp.isHidden() && isItemVisible()) {
					try {
						addItemPanel(tmp, true);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}

					someItemDrawed = true;
				}
				itemCounter++;
			}
		}

		// un-draw header
		if (!someItemDrawed && !biddingEmptyShown) {
			remove(biddingHeader);
			biddingHeader = null;
		}
	}


	private void addWatchingItems() {
		boolean someItemDrawed = false;


		// draw header
		watchingHeader = addHeader(Messages.getText("TEXT_MYEBAY_HEADER_WATCHING"));

		if (Client.activeItems.isEmpty() && (isItemVisible() || watchingEmptyShown)) {
			addEmptyMessage("TEXT_MYEBAY_NOITEMS_WATCHING");
			return;
		} else
			if (Client.activeItems.size() <= 0 && (isItemVisible() || watchingEmptyShown)) {
				addEmptyMessage("TEXT_MYEBAY_NOITEMS_WATCHING");
				return;
			}
		// draw normal items
		if (Client.activeItems.size() > 0) {
			for (int i = 0; i < Client.activeItems.size(); i++) {
				EbayItem tmp = (EbayItem)Client.activeItems.elementAt(i);
				if (!tmp.isHidden() && isItemVisible()) {
					try {
						addItemPanel(tmp, true);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
					someItemDrawed = true;
				}
				itemCounter++;
			}
		}



		// un-draw header
		if (!someItemDrawed && !watchingEmptyShown) {
			remove(watchingHeader);
			watchingHeader = null;
		}
	}


	private void addWinItems() {
		boolean someItemDrawed = false;



		// draw header
		winHeader = addHeader(Messages.getText("TEXT_MYEBAY_HEADER_WIN"));

		if (Client.closedItems.isEmpty() && (isItemVisible() || winEmptyShown)) {
			addEmptyMessage("TEXT_MYEBAY_NOITEMS_WIN");
			return;
		} else
			if (Client.closedItems.size() <= 0 && (isItemVisible() || winEmptyShown)) {
				addEmptyMessage("TEXT_MYEBAY_NOITEMS_WIN");
				return;
			}


		// draw normal items
		if (Client.closedItems.size() > 0) {
			for (int i = 0; i < Client.closedItems.size(); i++) {
				EbayItem tmp = (EbayItem)Client.closedItems.elementAt(i);
				if (!tmp.isHidden() && isItemVisible()) {
					try {
						addItemPanel(tmp, true);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
					someItemDrawed = true;
				}
				itemCounter++;
			}
		}


		// un-draw header
		if (!someItemDrawed && !winEmptyShown) {
			remove(winHeader);
			winHeader = null;
		}
	}


	private void addLostItems() {
		boolean someItemDrawed = false;



		// draw header
		lostHeader = addHeader(Messages.getText("TEXT_MYEBAY_HEADER_DWIN"));

		if (Client.endedItems.isEmpty() && (isItemVisible() || lostEmptyShown)) {
			addEmptyMessage("TEXT_MYEBAY_NOITEMS_DWIN");
			return;
		} else
			if (Client.endedItems.size() <= 0 && (isItemVisible() || lostEmptyShown)) {
				addEmptyMessage("TEXT_MYEBAY_NOITEMS_DWIN");
				return;
			}


		// draw normal items
		if (Client.endedItems.size() > 0) {
			for (int i = 0; i < Client.endedItems.size(); i++) {
				EbayItem tmp = (EbayItem)Client.endedItems.elementAt(i);
				if (!tmp.isHidden() && isItemVisible()) {
					try {
						addItemPanel(tmp, true);
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
					someItemDrawed = true;
				}
				itemCounter++;
			}
		}


		// un-draw header
		if (!someItemDrawed && !lostEmptyShown) {
			remove(lostHeader);
			lostHeader = null;
		}
	}


	/**
	 * displays last update / login bar
	 */
	private void addLastUpdatedBar() {
		long last = 0;
		String lastUpdate = "";


		if (Client.lastUpdate > 0) {
			last = (System.currentTimeMillis() - Client.lastUpdate) / 1000 / 60;
			lastUpdate = Messages.getText("TEXT_LAST_UPDATED_1") + " " + last + " " + Messages.getText("TEXT_LAST_UPDATED_2");
		} else {
			lastUpdate = Messages.getText("TEXT_PLEASE_UPDATE");
		}


		// create components
		EbayPanel cPanel = new EbayPanel(sc_width, -1, 16777215);
		Container cLayout = new Container(2);
		Label ltmp = new Label(lastUpdate, 0, 16777215, ft_large, sc_width - EbayMain.statusIcon.getWidth() - 5);
		ltmp.setTextAlign(2);


		// set components
		cLayout.add(EbayMain.statusIcon, 1);
		cLayout.add(ltmp, 1);
		cPanel.setLayout(cLayout);
		cPanel.setSelectable(false);
		addPanel(cPanel, WINDOW_SYSTEM, 5);



		// never updated --> provide a login button
		if (Client.lastUpdate <= 0) {
			// layout components
			EbayPanel loginPanel = new EbayPanel(sc_width, -1, 16777215);
			Container loginLayout = new Container(1);

			// components
			Component mLogin = new Button(Messages.getText("BUTTON_MY_LOGIN"), 0, 16777215, -1, 0, -1, ft_large, sc_width, -23006);
			// override standard color
			mLogin.setColors(11119017, 16777215, 200);
			mLogin.setBorderColor(8421504);
			mLogin.setBorderWidth(1);
			mLogin.setImages(IMG_TINYROUND_OFF, IMG_TINYROUND_ON, 200);
			mLogin.setShadow(SHADOW_BIG);
			mLogin.setAlign(0);
			mLogin.setStyle((short)1);

			loginLayout.add(mLogin, 1);


			// finalize
			loginPanel.setLayout(loginLayout);
			loginPanel.setListener(this);
			loginPanel.setAlign(0);
			addPanel(loginPanel, WINDOW_SYSTEM, 5);
			setFocus(loginPanel);
			relayout();
		}

	}

	/**
	 * addEmptyMessage
	 */
	private void addEmptyMessage(String msgKey) {
		Panel dPanel = new EbayPanel(sc_width, -1, 16777215);
		Container dLayout = new Container(1);

		// 1. create empty message
		Label lblSom = new Label(Messages.getText(msgKey), 0, 16777215, ft_large, sc_width);
		lblSom.setTextAlign(2);

		dLayout.add(lblSom, 1);
		dPanel.setLayout(dLayout);
		addPanel(dPanel, WINDOW_SYSTEM, 5);
	}


	/**
	 * addLoginPrompt
	 */
	private void addLoginPrompt() {

		// construct data

		EbayPanel panel_data = new EbayPanel(sc_width, -1, 16777215);
		EbayPanel panel_button = new EbayPanel(sc_width, -1, 16777215);
		Container dLayout = new Container(1);
		Container dLayout2 = new Container(1);

		// 1. create empty message
		Label lblSom = new Label(Messages.getText("TEXT_MYEBAY_NOITEMS"), 0, 16777215, ft_large, sc_width);
		lblSom.setTextAlign(2);
		dLayout.add(lblSom, 1);

		// 2. create login button
		Button btnLogin = new Button(Messages.getText("BUTTON_MY_LOGIN"), 0, 16777215, -1, 0, -1, ft_large, sc_width);

		dLayout2.setSelectable(true);
		dLayout2.add(btnLogin, 1);


		// finalize
		panel_data.setLayout(dLayout);
		panel_button.setLayout(dLayout2);
		panel_data.setSelectable(false);
		panel_button.setSelectable(true);
		panel_button.setImages(IMG_TINYROUND_OFF, IMG_TINYROUND_ON, 200);
		panel_button.setShadow(SHADOW_BIG);
		panel_button.setStyle((short)1);
		panel_button.setListener(this);


		// add to screen
		addPanel(panel_button, WINDOW_SYSTEM, 5);
		addPanel(panel_data, WINDOW_SYSTEM, 5);
	}

	/**
	 * This rebuilds the component(s) structure for drawing on screen
	 */
	public void rebuildScreen() {
		// Clear old
		biddingHeader = null;
		lostHeader = null;
		watchingHeader = null;
		winHeader = null;


		setMenuItems(HIGHLIGHTED, mainMenuItems);
		setSubMenuItems(this.filterMenuItems, 2);
		setSubMenuItems(this.itemMenuItems, 1);
		itemCounter = 0;


		menuBar.setCommand(1, 101);
		// no items on the server at all
		if (Client.pageNumber <= 0 && Client.menuIndex <= 0 && Client.scrollPosition <= 0 && Client.totalPages <= 0) {
			menuBar.removeItem(2);
		}


		// setup screen
		setPanel(new EbayPanel(0, 0, 0));

		if (this.nextCommand != null)
			remove(this.nextCommand);
		if (this.prevCommand != null)
			remove(this.prevCommand);

		if (limitStart > 0) {
			addPrevCommand();
			setFocus(this.prevCommand);
		}



		// if NULL data arises show empty Message
		if (Client.watchItems == null && Client.activeItems == null && Client.closedItems == null && Client.endedItems == null) {
			addLoginPrompt();

			menuBar.removeItem(1);
		} else {
			// add last update & login bar
			addLastUpdatedBar();

			addBiddingItems();
			addWatchingItems();
			addWinItems();
			addLostItems();

			if (itemCounter == 0)
				menuBar.removeItem(1);

			// ___________________________F O O T E R ____________________________________
			if (limitStart + Client.rowHeight < itemTotal) {
				addNextCommand(); // NEXT
			}
		}


		// reset empty flags
		biddingEmptyShown = false;
		watchingEmptyShown = false;
		winEmptyShown = false;
		lostEmptyShown = false;

		// single item reloads keep the current screen
		if (loadMode != 2) {
			app.showScreen((Screen) this);
			EbayMain.currentScreen = this;
			refresh();
		}





		if (prevPagePending == true) {
			// focus the last panel of the page
			int lastID = getComponents().size() - 2;
			setFocus(getComponent(lastID));

			// reset pending button status
			prevPagePending = false;
		}


	}

	/**
	 * handleCommand operation
	 */
	public void handleCommand(Component src) {

		// item pressed
		if (src.getData() != null) {
			EbayItem ebItem = (EbayItem)src.getData();

			app.navigateToSlide(23, new Object[] {ebItem.getTitle(), ebItem.getItemId(), new Integer(2), null});

			// for special navigation stack rules
			EbayMain.screenStack.push(new Object[] {new Integer(10), new Short((short)6)});
			return;
		}

		if (src.getId() == CMD_NEXT_PAGE) {
			this.page++;
			this.loadMode = typeLimitPage;
			this.limitStart = (short)((this.page - 1) * Client.rowHeight);
			reload();
		}

		if (src.getId() == CMD_PREV_PAGE) {
			this.page--;
			if (this.page < 1)
				this.page = 1;
			this.loadMode = typeLimitPage;
			this.limitStart = (short)((this.page - 1) * Client.rowHeight);
			reload();
		}

		// for own items handle
		else if (src.getId() == 0 && src instanceof EbayPanel) {
			onMenuSelected(src);
			return;
		} else {
			super.handleCommand(src);
		}

	}

	/**
	 * on Show Slide: reloads everything from the server
	 */
	public void onShow() {
		super.onShow();

		this.limitStart = 0;
		Client.lastUpdate = System.currentTimeMillis();
		this.loadMode = 0; // load mode = gets dynamic info
		reload();

	}

	/**
	 * Called when a menu entry or an own panel is selected.
	 *
	 * @param item The target component that received the command.
	 */
	public void onMenuSelected(Component item) {
		System.out.println("[MyEbaySlide][popUpMenuSelected] Item ID: " + item.getId());

		int id = item.getId();
		switch (id) {
			case 0: // update is selected
				if (Client.currentUser == null) {
					Client.statusCode = -10;
					if (Client.dirty) {
						startRegistration(); // default registration
						gotoStep(0);
						return;
					}
					Client.sequence = 2;
					pendingArgs = new Object[] {null, null};
					showInfo(Messages.getText("TEXT_REGISTER_PIN"));
					return;
				}


				this.limitStart = 0;
				Client.lastUpdate = System.currentTimeMillis();
				this.loadMode = 0; // load mode = gets dynamic info
				reload();

				break;

			case 3: // settings is selected

				EbayMain.screenStack.push(new Object[] {null, null});
				app.navigateToSlide(10, new Object[] {new Integer(2), new Short((short)0)});
				Client.sequence = 2;
				break;

			case 4: // help is selected
				EbayMain.screenStack.push(new Object[] {null, null});
				app.navigateToSlide(99, new Object[] {new Integer(2), new Short((short)5)});
				break;

			case 5: // about is selected
				EbayMain.screenStack.push(new Object[] {null, null});
				app.navigateToSlide(99, new Object[] {new Integer(2), new Short((short)7)});
				break;

			case 6: // exit is selected
				confirmExit(Messages.getText("TEXT_EXIT_CLIENT"));
				break;

			// items
			case 100: // goto selected item
				EbayItem ebItem = (EbayItem)getFocused().getData();
				if (ebItem != null) {
					EbayMain.screenStack.push(new Object[] {null, null});
					app.navigateToSlide(23, new Object[] {ebItem.getTitle(), ebItem.getItemId(), new Integer(2), null});
					return;
				}
				break;

			case 101: // hide item from list
				ebItem = (EbayItem)getFocused().getData();
				if (ebItem != null) {
					ebItem.hide();

					getFocused().setFocused(false);
					rebuildScreen();
					return;
				}
				break;

			case 102: // item from watchlist
				ebItem = (EbayItem)getFocused().getData();
				if (ebItem != null) {
					// set selected item and execute deletion of current item
					this.selectedItem = ebItem;
					this.loadMode = 2; // singlesynch
					reload();
				}
				break;

			// Filter items
			case 200:

				this.prevPagePending = false;
				if (biddingHeader != null) {
					scrollTo(biddingHeader);
					focusNext();
				} else {
					this.lastLimitStart = this.limitStart;
					this.limitStart = 0; // 0 is the start of bidding items
					this.biddingEmptyShown = true;

					this.loadMode = 1;

					// check if we have loaded data and synch it if not
					if (!isRangeSynced(limitStart)) {
						reload();
					} else {
						rebuildScreen();
					}

				}
				break;
			case 201:
				this.prevPagePending = false;
				if (watchingHeader != null) {
					scrollTo(watchingHeader);
					focusNext();
				} else {
					this.watchingEmptyShown = true;
					this.lastLimitStart = this.limitStart;
					this.limitStart = this.watchingStart;
					this.logState();
					this.loadMode = 1;
					// check if we have loaded data and synch it if not
					if (!isRangeSynced(limitStart)) {
						reload();
					} else {
						rebuildScreen();
					}
				}
				break;
			case 202:
				this.prevPagePending = false;
				if (winHeader != null) {
					scrollTo(winHeader);
					focusNext();
				} else {
					this.winEmptyShown = true;
					this.lastLimitStart = this.limitStart;
					this.limitStart = this.winStart;
					this.logState();
					this.loadMode = 1;
					// check if we have loaded data and synch it if not
					if (!isRangeSynced(limitStart)) {
						reload();
					} else {
						rebuildScreen();
					}
				}
				break;

			case 203:
				this.prevPagePending = false;
				if (lostHeader != null) {
					scrollTo(lostHeader);
					focusNext();
				} else {
					this.limitStart = this.lostStart;
					this.logState();
					this.loadMode = 1;
					this.lostEmptyShown = true;
					// check if we have loaded data and synch it if not
					if (!isRangeSynced(limitStart)) {
						reload();
					} else {
						rebuildScreen();
					}
				}
				break;
			default:
				break;
		}

			String str = "[MyEbaySlide] Received the following LIMITS form Backend";
			str += "\n             Bidding Items --> on Server: " + Client.pageNumber;
			str += "\n             Watched Items --> on Server: " + Client.menuIndex;
			str += "\n             Win Items:    --> on Server: " + Client.scrollPosition;
			str += "\n             Lost Items:   --> on Server: " + Client.totalPages;
			str += "\n             Item Overall Count: " + itemTotal;
			str += "\n             Pages by current Limit: " + pageCount;
			str += "\n             Page: " + page;
			str += "\n             LimitStart: " + limitStart;
			str += "\n             My Ebay Limit setted: " + Client.rowHeight;
			System.out.println(str);
	}


	/**
	 * Key input handler.
	 *
	 * DOWN on the visible next-page command loads the next page,
	 * UP on the visible previous-page command loads the previous page.
	 */
	public void keyPressed(int keyCode) {
		if (!isLoaded)
			return;

		// if editor component has focus
		if (menuBar.isOpen()) {
			menuBar.handleKey(keyCode);
			return;
		}

		// if an external menu is opened (popup), forward event to it
		if (isPopupOpen) {
			super.keyPressed(keyCode);
			return;
		}

		Component crComp = getFocused(); // get focused component
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
			// no game action for this key
		}

		// next page
		if ((gameAction == Canvas.DOWN) && (crComp instanceof Container) && (crComp.getId() == BaseScreen.CMD_NEXT_PAGE) && crComp.isVisibleIn(0, this.titleBar.getHeight(), Screen.screenWidth, this.getHeight() - this.commandBar.getHeight())) {
			// store sync history
			if (offsetHistory != null && pageHistory != null) {
				offsetHistory.push(new Integer(selectedIndex - 1));
				pageHistory.push(new Integer(scrollY));
			}


			this.loadMode = typeLimitPage;
			this.lastLimitStart = this.limitStart; // synch point
			this.limitStart = (short)(this.lastLimitStart + Client.rowHeight); // synch point

			logState();
			// if the limits was already loaded
			if (!isRangeSynced(limitStart)) {
				// normal synch with the server
				reload();
			} else {
				rebuildScreen();
			}
			return;
		}
		// previous page
		else if ((gameAction == Canvas.UP) && (crComp instanceof Container) && (crComp.getId() == BaseScreen.CMD_PREV_PAGE) && crComp.isVisibleIn(0, this.titleBar.getHeight(), Screen.screenWidth, this.getHeight() - this.commandBar.getHeight())) {
			this.prevPagePending = true;

			this.loadMode = typeLimitPage;
			this.lastLimitStart = this.limitStart; // synch point
			this.limitStart = (short)(this.lastLimitStart - Client.rowHeight);
			if (this.limitStart <= 0)
				this.limitStart = 0;

			logState();
			// if the limits was already loaded
			if (!isRangeSynced(limitStart)) {
				// normal synch with the server
				reload();
			} else {
				rebuildScreen();
			}
			return;
		} else {
			// normal browsing the items
			super.keyPressed(keyCode);
		}



	}

	/**
	 * Called when a menu command is invoked; command 4000 is ignored.
	 *
	 * @param cIndex
	 *            The command that has been invoked.
	 */
	public void onCommand(int cIndex) {
		if (cIndex == 4000) {
			return;
		}
		super.onCommand(0);
	}

	/**
	 * Clamps limitStart and logs the paging state.
	 */
	private void logState() {
		limitSpan = (short)(Client.rowHeight - 1);

		if (limitStart >= itemTotal + Client.rowHeight)
			limitStart = (short)(itemTotal - Client.rowHeight); // limit start back
		if (limitStart <= 0)
			limitStart = 0;

		String str = "[MyEbaySlide] COMMAND FIRED:";
		str += "\n            LIMITSTART --> " + limitStart;
		str += "\n            LASTLIMIT --> " + lastLimitStart;
		str += "\n            PAGE:   -->: " + page;
		str += "\n            MAXPAGES:   -->: " + this.pageCount;
		str += "\n            Item Overall Count: " + itemTotal;
		System.out.println(str);
	}


	/**
	 * parseItems operation
	 */
	private short parseItems(String[] b_store, short classification) {
		if (b_store == null || b_store.length <= 0)
			return 0; // nothing will be loaded
		// 0 = no values inclusive
		else if (b_store[0].equals("0"))
			return 0;
		else {
			for (int m = 0; m < b_store.length; m++) {
				SyncItem sItem = new SyncItem(b_store[m]);
				EbayItem tempItem = new EbayItem();
				// transfers data from string to ebayitem
				tempItem.setSession(getSession());
				tempItem.parse(b_store[m]);
				tempItem.setType(classification);
				tempItem.hide();

				Client.addItem(tempItem);


				// on back up store
				Client.sessionItems.addElement(sItem);
			}
		}

		return (short)b_store.length;
	}

	/**
	 * markSynced
	 */
	private void markSynced(String itemId) {
		if (Client.sessionItems == null)
			return;
		if (Client.sessionItems.isEmpty())
			return;

		// check and flag collection


		for (int m = 0; m < Client.sessionItems.size(); m++) {
			if (((SyncItem)Client.sessionItems.elementAt(m)).getId().equals(itemId)) {
				((SyncItem)Client.sessionItems.elementAt(m)).setSynced();
				System.out.println("[MyEbaySlide][Set Synched] Item with index " + m + " and ID: " + itemId);
			}
		}
	}

	/**
	 * isRangeSynced: checks whether the page starting at the given index is already synched
	 */
	private boolean isRangeSynced(short from) {
		boolean flag = true;
		if (Client.sessionItems == null)
			return false;
		if (Client.sessionItems.isEmpty())
			return false;

		// check if the index from to limitsspan is in the local collection
		if (from > Client.sessionItems.size() || from < 0)
			return true;
		// check if all items of the page are synched
		for (int m = from; (m < (from + Client.rowHeight)) && (m < Client.sessionItems.size()); m++) {
			if (((SyncItem)Client.sessionItems.elementAt(m)).isSynced() == false) {
				flag = false;
				System.out.println("[MyEbaySlide][Check Synchronisation] Item with index " + m + " is not synched!");
				break;
			}
		}

		System.out.println("[MyEbaySlide][Synched Items] Count:" + Client.sessionItems.size());
		return flag;
	}
}
