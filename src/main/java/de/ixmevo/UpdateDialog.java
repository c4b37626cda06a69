package de.ixmevo;

import de.dranorex.gui.FocusPanel;
import de.dranorex.gui.ImageWidget;
import de.dranorex.gui.TextLabel;
import de.dranorex.gui.Widget;
import de.ixmevo.misc.AppState;
import de.ixmevo.misc.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Version-update prompt. Lets the user choose between updating, being
 * reminded later or never being asked again. Choosing to update sends the
 * reset request to the server and may delete the local record store.
 */
public final class UpdateDialog extends ItemScreen {

	/**
	 * One row per offered option. A row's tab order equals its index, and onComponentAction copies
	 * that index into selectedOption.
	 */
	private FocusPanel[] optionRows;
	
	private boolean forceUpdate = false;
	
	private ImageWidget[] optionIcons;
	
	private String[] optionLabels = null;
	
	private int selectedOption = 0;
	private int lastSelectedOption = 0;
	
	private boolean resetDone = false;
	
	
	public UpdateDialog(String text, boolean forceUpdate) {
		super(Messages.get("TITLE_UPDATE"), -1, false);
		
		// This order fixes what each index means: 0 update, 1 later, 2 never. It must match the
		// cases in applySelectedOption.
		optionLabels = new String[] {
				Messages.get("TEXT_UPDATE_FORCE"), 
				Messages.get("TEXT_UPDATE_LATER"), 
				Messages.get("TEXT_UPDATE_NEVER")
			};
		
		this.forceUpdate = forceUpdate;
		TextLabel textLabel = new TextLabel(text, 0, -1, fontNormal, contentWidth);	
		textLabel.setAlignment(AppState.ALIGN_CENTER);
		addItemAt(textLabel, margin, 5);
	
		// A forced update offers only the first row, so the user cannot postpone or refuse it.
		if(this.forceUpdate) {
			optionRows = new FocusPanel[1];
			optionIcons = new ImageWidget[1];
		} else {
			optionIcons = new ImageWidget[3];
			optionRows = new FocusPanel[3];	
		} 

		int iconWidth = Math.max(EbayMain.radioCheckedImage.getWidth(), EbayMain.radioUncheckedImage.getWidth());
		
		for(int i = 0; i < optionRows.length; i++) {
			optionRows[i] = new FocusPanel(contentWidth, -1, -1, 2);
			
	
			TextLabel label = new TextLabel(optionLabels[i], 0, -1, fontNormal, contentWidth - iconWidth);
			
			// selectedOption starts at 0, so the update row is the one checked at first.
			if(i == selectedOption) {
				optionIcons[i] = new ImageWidget(EbayMain.radioCheckedImage);
			} else {
				optionIcons[i] = new ImageWidget(EbayMain.radioUncheckedImage);
			}
			
			optionRows[i].add(optionIcons[i], AppState.ALIGN_LEFT);
			optionRows[i].add(label, AppState.ALIGN_LEFT);
			
			optionRows[i].setListener(this);
			optionRows[i].setFocusable(true);
			
			optionRows[i].setSelectedRoundedArc(10);
			optionRows[i].setSelectedBorderColor(colorBorder);
			optionRows[i].setSelectedImageOffset(colorButton, AppState.WHITE, 200);
			
			optionRows[i].setTabOrder(i); 
		
			addItemAt(optionRows[i], margin, 5);
			
		}
		
		showChoiceMenu(null, null); 
		setPendingAction(okLabel, AppState.ACTION_BACK);
	}
	
	/**
	 * Action hook; updates the highlighted option row.
	 */
	public final void onComponentAction(Widget w) {
		// The tab order is the row index set in the constructor.
		selectedOption = w.getTabOrder(); 
		refreshHighlight();
	}
	
	public final void onBack(int action) {
		
		// after a successful reset the client hands the update URL to the platform and exits
		if(resetDone) {
		
	    	// The platform request is made while the client still runs. If it fails, the failure
	    	// is ignored and the client exits all the same.
	    	try {
	            midlet.platformRequest(AppState.updateUrl); 
	        } catch (Throwable ex) {
	        }

			midlet.destroyApp(true);
	    	midlet.notifyDestroyed();
		} else {
			super.onBack(action);
		}

	}
	
	/**
	 * Overrides softkey behavior so the dialog can intercept back.
	 */
	public final void keyPressed(int keyCode) {
		
		// While the confirmation is shown, the left soft key confirms. With confirmMode set,
		// applySelectedOption then loads this screen directly. Other keys get the default handling.
		if(confirmMode) {
			
			if(keyCode == AppState.leftSoftKey) { 
				
				applySelectedOption();
			} else {
				super.keyPressed(keyCode);
			}
			
			return;
		}
		
		// Outside confirmation, the right soft key acts on the checked option. The left soft key
		// is swallowed.
		if (keyCode == AppState.rightSoftKey) {
			
			applySelectedOption();
			return;
	
		} else if (keyCode == AppState.leftSoftKey) { 
			
			return; 

		} else {
			super.keyPressed(keyCode);
		}
	}
	
	/**
	 * Sends the reset request and clears the local records if required.
	 */
	public final void loadData() {

		try {	
			showAlert(Messages.get("LOADING_UPD_RESET_TITLE"), Messages.get("LOADING_UPD_RESET_SUBTITLE"),
					Messages.get("LOADING_UPD_RESET_MESSAGE"), Messages.get("LOADING_UPD_RESET_INFO"), 
					AppState.ICON_TYPE_LOADING, false);

			startRequest(AppState.backendUrl
					+ "reset.do?appid=" + AppState.appId);
	        
			this.connection.readResponse();
			
			// A non-zero status aborts before the store is touched and before resetDone is set, so
			// back keeps its normal behaviour.
			if (this.connection.getStatus() != 0) {
	   
				throw new ServiceException(this.connection.getStatus());
			} else {
				
				// The local store is deleted only for a forced update or when AppState.clearOnUpdate is set.
				if(forceUpdate)
					clearLocalRecords();
				
				else if(AppState.clearOnUpdate)
					clearLocalRecords();
			}
	        
			resetDone = true;
	        
			showAlert(Messages.get("LOADING_UPD_RESET_SUCCESS_TITLE"), 
					Messages.get("LOADING_UPD_RESET_SUCCESS_SUBTITLE"),
					Messages.get("LOADING_UPD_RESET_SUCCESS_MESSAGE"), Messages.get("LOADING_UPD_RESET_SUCCESS_INFO"), 
					AppState.ICON_TYPE_SUCCESS, true);

		} catch (Throwable error) {

			// resetDone stays false on any error, so back does not exit the client.
			handleError(error);
		} finally {
			// Runs on every path, including success.
			cancelRequest();
		}
		
	}

	private void applySelectedOption() {

		// Cleared first. Only the confirmation branch sets it again.
		EbayMain.navigationCancelled = false;
		
		switch(selectedOption) {
		
			case 0:
				
				// A forced update skips the confirmation. After the user confirms, the screen is
				// loaded directly.
				if(forceUpdate || confirmMode) {
					midlet.requestSlideUpdate(this);
				} else {
					
					saveSoftKeyTexts();
					showConfirmDialog(Messages.get("TEXT_UPDATE_CONFIRMATION"));
					EbayMain.navigationCancelled = true;
				}
				break;
				
			case 1:
				
				// "Later" and "never" store the option index itself as AppState.updateChoice before
				// persisting it.
				AppState.updateChoice = selectedOption;
				saveChoice();
				
				midlet.showScreen(EbayMain.currentScreen);
				break;
				
			case 2:
				
				AppState.updateChoice = selectedOption;
				saveChoice();
				
				midlet.showScreen(EbayMain.currentScreen);
				break;
	
		}

	}
	
	private static void clearLocalRecords() {
		try {
			
			// A missing store, or any failure while deleting, is ignored.
			RecordStore.deleteRecordStore("Ebay-J2ME-Client");
			
		} catch(Throwable e) {
			
		}
	}
	
	/**
	 * Swaps the option icons so that the selected row is marked.
	 */
	private void refreshHighlight() { 
	
		// Nothing changes when the same row is selected again.
		if(lastSelectedOption == selectedOption)
			return;
		
		ImageWidget icon = null;
		
		for(int i = 0; i< optionIcons.length; i++) {
			
			icon = optionIcons[i];
			if(i == selectedOption) {
				icon.setImage(EbayMain.radioCheckedImage);
				lastSelectedOption = i;
			} else {
				icon.setImage(EbayMain.radioUncheckedImage);
			}
		}
		

	}
	
	/**
	 * Persists the update choice in the RecordStore.
	 */
	private void saveChoice() {
		
		ByteArrayOutputStream baos = null;
		DataOutputStream os = null;
		byte[] record;
		
		try {
			openStore();
			// Layout of record 11: one byte holding updateChoice, then offeredVersion written by
			// writeUTF.
			baos = recordStore.createStream((byte) 11);
			os = new DataOutputStream(baos);
			os.writeByte(AppState.updateChoice);
			os.writeUTF(AppState.offeredVersion);
			
			os.flush();
		    baos.flush();
		    record = baos.toByteArray();
		    
		    recordStore.saveRecord(record, (byte) 11);          	   
		    
	    } catch (Throwable error) {
	    	
	    	// On failure the choice is not persisted and nothing is reported. The store is still
	    	// closed and the streams released.
	    	closeStore();
	    	
			try {
				baos.reset();
			} catch(Throwable e) {}
			
			try { 
				os.close(); 
			} catch(Throwable e) {}
			
	    	return;
	    }
		
		closeStore();
		
		try {
			baos.reset();
		} catch(Throwable e) {}

		try { 
			os.close(); 
		} catch(Throwable e) {}

	}

}
