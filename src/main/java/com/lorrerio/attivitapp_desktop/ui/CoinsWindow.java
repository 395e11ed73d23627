/*
 * Drives the shop-side window where staff type a purchase amount for the current customer and turn
 * it into a receipt posted through RestClient. populateDatas fills the view from the CurrentUser
 * and CurrentShop singletons and wires up boosters, wallet, subscriptions, tags and reminders. It
 * must run after the FXML is loaded and the root is attached to a shown window. Keyboard, mouse
 * and touch digits all go into handleText, which keeps the amount in inStr. The confirm key calls
 * goForReceipt, which stores a ReceiptPost in pendingReceiptPost until the confirm button sends
 * it; walletEnabled, pendingReceiptPost and receiptSending are shared by these handlers, and
 * successful sends are echoed as JSON through AblyHandler.
 */
package com.lorrerio.attivitapp_desktop.ui;

import com.google.gson.Gson;
import com.lorrerio.attivitapp_desktop.Logger;
import com.lorrerio.attivitapp_desktop.LorrerioApplication;
import com.lorrerio.attivitapp_desktop.comunications.AblyHandler;
import com.lorrerio.attivitapp_desktop.model.Booster;
import com.lorrerio.attivitapp_desktop.model.CoinsPressed;
import com.lorrerio.attivitapp_desktop.model.CurrentShop;
import com.lorrerio.attivitapp_desktop.model.CurrentUser;
import com.lorrerio.attivitapp_desktop.model.Event;
import com.lorrerio.attivitapp_desktop.model.GenericCallback;
import com.lorrerio.attivitapp_desktop.model.ReceiptPost;
import com.lorrerio.attivitapp_desktop.model.ReceiptResponse;
import com.lorrerio.attivitapp_desktop.model.SubscriptionProduct;
import com.lorrerio.attivitapp_desktop.model.WalletUser;
import com.lorrerio.attivitapp_desktop.rest.RestClient;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class CoinsWindow 
{
	
	@FXML private  Text receipt_text,prize_text,coin_text;
	@FXML private javafx.scene.image.ImageView user_image;
	@FXML private GridPane coins_keyboard;
	@FXML private TextField coins_textfield;
	@FXML private Text user_name;
	@FXML private Pane button_confirm_pane;
	@FXML private Button button_confirm;
	@FXML private Button cancel_button;
	@FXML private CheckBox cb1;
	@FXML private Text multi_booster;
	@FXML private HBox multi_booster_box;
	@FXML private ImageView cb_coin;
	@FXML private Pane extra_coins_pane;
	@FXML private AnchorPane anchorpane;
	@FXML private Pane subscription_pane;
	@FXML private Pane multi_subscription_pane;
	@FXML private Text subscription_count;
	@FXML private Text subscription_item_count;
	@FXML private Text subscription_name;
	@FXML private ImageView subscription_image;
	@FXML private Button scale_subscription;
	@FXML private ProgressIndicator scale_subscription_spinner;
	@FXML private Text wallet_amount;
	@FXML private AnchorPane wallet_pane;
	
	@FXML private HBox tags_layout;
	
	@FXML private HBox reminder_layout;
	@FXML private Text reminder_text;
	@FXML private ImageView close_reminder;
	
	/**
	 * Visual switch that mirrors walletEnabled; handleWallet and its click handlers keep the two
	 * in agreement.
	 */
	@FXML private ToggleSwitch wallet_switch;
	
	@FXML private Text wallet_text_insufficient;
	
	@FXML private Pane subscription_pane_content;
	
	@FXML private Button open_partner;
	
	@FXML private Region spacer;
	@FXML private HBox user_layout;

	/**
	 * Amount currently shown, without the currency symbol, as the default locale's currency format
	 * writes it (for example "0,05" or "0.05"); handleText rewrites it on every key and
	 * goForReceipt parses it.
	 */
	private String inStr = "0.00";
	/**
	 * Offset from the pointer to the stage's top-left corner, captured on press in handleDraggable
	 * and reapplied on each drag.
	 */
	private double xOffset = 0;
	private double yOffset = 0;
	private Stage primaryStage;

	/**
	 * True when the customer's wallet should pay for the receipt; set by handleWallet, flipped by
	 * the wallet pane and switch, then read by buildReceiptPost and the confirm handler.
	 */
	private boolean walletEnabled = false;
	/**
	 * Shared prefix for wallet_pane styles; handleSwitchChange and handleWallet only append a
	 * background colour to it.
	 */
	private String walletStyle = "-fx-background-radius: 0 0 10 10; -fx-padding: 0 4 10 0;";
	
	@FXML
    private void initialize() 
	{	
		// The filter receives every key event type and consumes all of them, so the text field
		// never edits itself and only handleText and handleDelete change what it shows.
		EventHandler<KeyEvent> handler = 
			    new EventHandler<KeyEvent>() {
			        @Override
					public void handle(KeyEvent e) {
							try {
								// getCharacter carries the typed character only on KEY_TYPED;
								// pressed and released events give an undefined character, so
								// parsing fails for them and for any non-digit, and only a typed 0
								// to 9 reaches handleText.
								int n = Integer.parseInt(e.getCharacter());
								Logger.info("EventHandler n="+n);
								handleText(String.valueOf(n));
							} catch (NumberFormatException err) {
				                // Backspace is taken from KEY_PRESSED because it yields no digit
				                // to parse; every other failing key is dropped.
				                if (e.getEventType() == KeyEvent.KEY_PRESSED) {
				                    if (e.getCode() == KeyCode.BACK_SPACE) {
				                    	 handleDelete();
				                    }
				                }
							}
			                e.consume();
			        }
			    };
		coins_textfield.addEventFilter(KeyEvent.ANY, handler);
	}
	private boolean benefitsEventSend;
	
	private Stage stage;
	/**
	 * Receipt built when the confirm key is pressed and waiting for the confirm button; it is null
	 * whenever the keypad is showing.
	 */
	private ReceiptPost pendingReceiptPost;
	/**
	 * Blocks a second send while a request is in flight; cleared on failure, success, cancel and
	 * repopulate.
	 */
	private boolean receiptSending;
	
	public void populateDatas()
	{
		Logger.info("populateDatas");
		// One booster shows as a single checkbox, several as a box that opens BoosterDialog, and
		// none hides the booster area.
		List<Booster> boosters=CurrentShop.getInstance().getActiveBoosters();
		if(boosters==null||boosters.isEmpty())
			extra_coins_pane.setVisible(false);
		else
		{
			extra_coins_pane.setVisible(true);
			if(boosters.size()==1)
			{
				Booster booster=boosters.get(0);
				if(booster.isDefault_enabled())
					cb1.setSelected(true);
				else
					cb1.setSelected(false);
				// Passing null applies the checkbox style for the preselected state without a real
				// action event.
				checkEvent(null);
				
				String text="";
				if(booster.getMultiplier()!=null)
				{
					// A multiplier of 2.0 becomes "x2" while 1.5 stays "x1.5"; an addition of 5
					// becomes "+5".
					String label=String.valueOf(booster.getMultiplier());
					// whole multipliers are shown without decimals
					if(booster.getMultiplier()%1==0)
						label=String.valueOf(booster.getMultiplier().intValue());
					text="x"+label;
				}
				else if(booster.getAddition()!=null)
					text="+"+booster.getAddition();
				cb1.setText(text);
				// Places the coin icon just right of the checkbox, using the width the checkbox
				// has at this moment.
				cb_coin.setLayoutX(cb1.getWidth()+8);
				
				multi_booster_box.setVisible(false);
				// Stores each checkbox change on the Booster object itself, so the selection lives
				// with the shop's booster rather than only in the UI.
				cb1.selectedProperty().addListener((observable, wasSelected, isSelected) -> 
				{
					booster.setChecked(isSelected);
				});
			}
			else
			{
				cb_coin.setVisible(false);
				cb1.setVisible(false);
				multi_booster_box.setVisible(true);
				multi_booster_box.setOnMouseClicked(mouseEvent -> 
				{
					// Only an OK result refreshes the box's count and colour; the loop just logs
					// each booster's checked state.
					Optional<ButtonType> result = new BoosterDialog().showBoosterDialog().showAndWait();
					if (result.isPresent() && result.get() == ButtonType.OK)
					{
						handleBoosterPlusColor();
						System.out.println("Dialogo chiuso. Stato finale dei booster:");
						
						for (Booster booster : boosters) 
						{
							System.out.println("- " + booster.get_id() + ": " + (booster.isChecked() ? "Selezionato" : "Non selezionato"));
						}
					}
				});
				// Applies the initial count and colour before any dialog is opened.
				handleBoosterPlusColor();
			}
		}
		// User Datas
		CurrentUser user=CurrentUser.getInstance();
		// Counters are shown as plain numbers; below, the amount is reset to zero in both the text
		// field and inStr so the two start in step.
		receipt_text.setText(user.getReceipts_counter()+"");
		prize_text.setText(user.getPrizes_counter()+"");
		coin_text.setText(user.getShop_coins()+"");
		coins_keyboard.setVisible(true);
		// Always starts in keypad mode with no pending receipt, so a window reused for another
		// customer cannot send the previous customer's receipt.
		button_confirm_pane.setVisible(false);
		button_confirm.setDisable(false);
		pendingReceiptPost = null;
		receiptSending = false;
		HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
		
		user_image.setImage(new javafx.scene.image.Image(user.getAvatar_url()));
		// Shows the first name plus the first letter of the last name and a dot, or the first name
		// alone when the last name is empty.
		user_name.setText(user.getFirst_name()+(user.getLast_name().isEmpty() ? "" : " "+user.getLast_name().substring(0, 1)+"."));
		coins_textfield.setText("0,00€");
		inStr = "0.00";
        
        // The scene and its window must already exist, so this method can only run once the root
        // is shown in a Stage.
        primaryStage=(Stage)anchorpane.getScene().getWindow();
        handleDraggable();
		
        // The bonus path runs for a first-time check-in that was not just registered or came from
        // the tablet; both flags are cleared afterwards whether or not the shop grants a bonus, so
        // it is attempted at most once per loaded user.
        if (user.isFirst_time_checkin()&&(!user.isJustRegistered()||user.isReceived_from_tablet())) 
        {
		   if(CurrentShop.getInstance().isIs_first_time_checkin())
				{
					String pass_content=null;
					if(user.getPass_object()!=null)
					pass_content=user.getPass_object().getPass_content();
					// The amount is the shop's first_time_amount rather than anything typed, and
					// the sixth argument is true here while typed receipts pass false.
					ReceiptPost receipt=new ReceiptPost(user.getId(), CurrentShop.getInstance().getFirst_time_amount(),
							user.getPass(),pass_content,user.isFrom_qr_code(),true,user.isFrom_scan(),user.isFrom_numpad(),user.isFrom_search());
					user.setJustRegistered(false);
					RestClient.getInstance().postReceipts(receipt, 
							new GenericCallback<ReceiptResponse>() 
							{
		    				@Override
		    				public void success(ReceiptResponse object) 
		    				{
		    					Logger.info("First Receipt success");
		    					// The published message is built locally from the user's current
		    					// coins and the first-time amount, not from the server response.
		    					ReceiptResponse rr=new ReceiptResponse(CurrentUser.getInstance().getShop_coins(),CurrentShop.getInstance().getFirst_time_amount(), true);
		    					Gson gson=new Gson();
		    					String json=gson.toJson(rr);
		    					AblyHandler.getInstance().publish(json);
		    				}
							@Override
							public void failure(Integer error_code) 
							{
								Logger.info("Receipt failure");
							}});
				}
			user.setFirst_time_checkin(false);
			user.setJustRegistered(false);
		}
		//Subscription
        handleSubscription();
        handleWallet();
        
        // The subscription panes are moved to an x of 220 only while the wallet pane is visible.
        if(wallet_pane.isVisible()&&subscription_pane.isVisible())
        	subscription_pane.setLayoutX(220);
        
        if(wallet_pane.isVisible()&&multi_subscription_pane.isVisible())
        	multi_subscription_pane.setLayoutX(220);
        
        
        //handle tags
        tags_layout.getChildren().clear();
        // Tags are cleared and rebuilt on each call so repeated calls do not stack labels.
        boolean tags_layout_visible=false;
        
        ImageView i;
        // The privacy icon appears if either marketing or promo consent is missing.
        if(!user.getPrivacy().isMarketing()||!user.getPrivacy().isPromos())
        {
        	i=new ImageView(new javafx.scene.image.Image("privacy_off.png"));
        	tags_layout.getChildren().add(i);
        	tags_layout_visible=true;
        	
        }
        
        // At most one status label is shown, chosen in the order VIP, new or just registered,
        // following, inactive; custom tags are added after it.
        if(user.is_vip())
        {
        	Label t=new Label("VIP");
			t.setFont(Font.font("Nunito", FontWeight.BOLD, 10));
			t.setTextFill(Color.WHITE);
			t.setStyle("-fx-background-radius: 10; -fx-padding: 2 8;"+
					"-fx-background-color: #A66EDC;");

			tags_layout.getChildren().add(t);
			tags_layout_visible=true;
        }
		else if(user.is_new()||user.isJustRegistered())
		{
			Label t=new Label("NUOVO");
			t.setFont(Font.font("Nunito", FontWeight.BOLD, 10));
			t.setTextFill(Color.WHITE);
			t.setStyle("-fx-background-radius: 6; -fx-padding: 2 8;"+
					"-fx-background-color: #43AD5E;");
			tags_layout.getChildren().add(t);
			tags_layout_visible=true;
		}
        else if(user.is_following())
		{
			Label t=new Label("TI SEGUE");
			t.setFont(Font.font("Nunito", FontWeight.BOLD, 10));
			t.setTextFill(Color.WHITE);
			t.setStyle("-fx-background-radius: 6; -fx-padding: 2 8;"+
					"-fx-background-color: #2182EB;");
			tags_layout.getChildren().add(t);
			tags_layout_visible=true;
		}
        else if (user.is_inactive()) 
		{
			Label t=new Label("INATTIVO");
			t.setFont(Font.font("Nunito", FontWeight.BOLD, 10));
			t.setTextFill(Color.WHITE);
			t.setStyle("-fx-background-radius: 6; -fx-padding: 2 8;"+
					"-fx-background-color: #7E8B81;");
			tags_layout.getChildren().add(t);
			tags_layout_visible=true;
		}
        
        
        // Each custom tag becomes an upper-cased label; a null array adds none.
        String[] tags=user.getTags();
        if(tags!=null)
        for (String string : tags) 
        {
        	Label l=new Label(string.toUpperCase());
			l.setFont(Font.font("Nunito", FontWeight.BOLD, 10));
			l.setTextFill(Color.WHITE);
			l.setStyle("-fx-background-radius: 6; -fx-padding: 2 8;"+
					"-fx-background-color: #F7671F;");
			tags_layout.getChildren().add(l);
			tags_layout_visible=true;
		}
        
        
        //reminder and birthday
        
		tags_layout.setVisible(tags_layout_visible);
		
        // The user block sits higher when a tag row is present.
        if(tags_layout_visible)
        	user_layout.setLayoutY(48);
        else
        	user_layout.setLayoutY(63);
        // Both reminder views start hidden so an earlier customer's reminder never lingers; a
        // promo reminder takes precedence over the birthday greeting.
        reminder_layout.setVisible(false);
        close_reminder.setVisible(false);
        if(!user.getCurrentUserPromoByShopForTablet().isEmpty())
        {
        	reminder_layout.setVisible(true);
        	close_reminder.setVisible(true);
        	// Only the first expiry date drives the day count.
        	if(user.getPromos_expire_at()!=null&&user.getPromos_expire_at().size()>0)
			{
				String expire_at=user.getPromos_expire_at().get(0);
				try 
				{
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					format.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date time1 = format.parse(expire_at);
					long diff = time1.getTime() - new Date().getTime();
					long days=0;
					
					// convert truncates toward zero, so 2 days and 20 hours left shows as 2.
					days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
					reminder_text.setText(String.format("Ricorda a %s che ha una promo\nancora per %dgg! 🎁", user.getFirst_name(), days));
					
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
				}
			}
        }
        else if(CurrentUser.getInstance().isHisBirthday())
        {
        	reminder_layout.setVisible(true);
        	close_reminder.setVisible(true);
        	reminder_text.setText(String.format("🎂 %s compie gli anni oggi!", user.getFirst_name()));
        }
        
        // Closing hides the reminder until the next populateDatas call.
        close_reminder.setOnMouseClicked(new EventHandler<MouseEvent>() 
    	{
			@Override
			public void handle(MouseEvent mouseEvent) 
			{
				close_reminder.setVisible(false);
				reminder_layout.setVisible(false);
			}
		});
        
        // opens the customer's page in the browser on a background thread
        open_partner.setOnMouseClicked(new EventHandler<MouseEvent>() 
    	{
			@Override
			public void handle(MouseEvent mouseEvent) 
			{
				Logger.info("handle");
				// Desktop.browse can block, so it runs off the JavaFX thread; any failure is only
				// printed.
				new Thread(new Runnable() 
				{
					@Override 
					public void run() 
					{
						
						if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) 
						{
							Logger.info("handle");
							try 
							{
								Logger.info("handle");
								Desktop.getDesktop().browse(new URI("https://partner.shop-portal.example/clienti/"+user.getId()));
								Logger.info("handle");
								
							} catch (IOException ex) 
							{
								ex.printStackTrace();
							} catch (URISyntaxException ex) 
							{
								ex.printStackTrace();
							}
						}
					}
				}).start();
			}
		});
		
		// Focus goes to the amount field so the key filter from initialize receives typing at
		// once.
		coins_textfield.requestFocus();
		coins_textfield.selectRange(0, 0);
	}
	
	/**
	 * Lighter refresh for the same customer: counters, avatar, name and wallet, without touching
	 * boosters, tags or the typed amount. handleWallet switches the wallet back on if the wallet
	 * is usable.
	 */
	public void refreshUserDatas()
	{
		CurrentUser user=CurrentUser.getInstance();
		
		receipt_text.setText(user.getReceipts_counter()+"");
		prize_text.setText(user.getPrizes_counter()+"");
		coin_text.setText(user.getShop_coins()+"");
		user_image.setImage(new javafx.scene.image.Image(user.getAvatar_url()));
		user_name.setText(user.getFirst_name()+(user.getLast_name().isEmpty() ? "" : " "+user.getLast_name().substring(0, 1)+"."));
		
		handleWallet();
	}
	
	private void handleBoosterPlusColor()
	{
		// The label counts the boosters that CurrentShop reports as enabled; the box turns blue
		// with white text if any are, otherwise it stays white with black text.
		multi_booster.setText("Booster ("+ CurrentShop.getInstance().getEnabledBoosters().size()+")");
		String styleSelected="-fx-padding: 8px 12px 8px 12px; -fx-background-color: #007AFF; -fx-border-color: #E0E0E0; -fx-background-radius: 10px";
		String styleUnselected="-fx-padding: 8px 12px 8px 12px; -fx-background-color: white; -fx-border-color: #E0E0E0; -fx-border-width: 2px; -fx-border-radius: 10px;";
		// Style and fill are first reset to the unselected look so an earlier selected look is
		// undone when nothing is enabled.
		multi_booster_box.setStyle("-fx-padding: 8px 12px 8px 12px; -fx-background-color: white; -fx-border-color: #E0E0E0; -fx-border-width: 2px; -fx-border-radius: 10px;");
		multi_booster.setFill(Paint.valueOf("#000"));
		if(CurrentShop.getInstance().hasEnabledBoosters())
		{
			multi_booster_box.setStyle(styleSelected);
			multi_booster.setFill(Paint.valueOf("#fff"));
		}
	}
	
	/**
	 * Green background when the wallet will pay, dark blue when it will not.
	 */
	private void handleSwitchChange()
	{
		if (walletEnabled)
			wallet_pane.setStyle(walletStyle+"-fx-background-color: #53c258;");
		else
			wallet_pane.setStyle(walletStyle+"-fx-background-color: #00467C;");
	}
	
	/**
	 * Three cases: a positive balance that is not temporarily disabled, blocked or from cache is
	 * shown switched on; a positive balance from cache is shown greyed and unclickable; anything
	 * else hides the pane. Every branch sets walletEnabled, so a receipt never uses a hidden
	 * wallet.
	 */
	private void handleWallet()
	{
		if (CurrentUser.getInstance().getWallet()!=null 
				&& CurrentUser.getInstance().getWallet().getCurrent_balance()>0 
				&& !CurrentUser.getInstance().getWallet().isTemporary_disabled() 
				&& !CurrentUser.getInstance().isBenefits_disallawed()
				&& !CurrentUser.getInstance().isFrom_cache()

				)
        {
			wallet_pane.setVisible(true);
			wallet_amount.setText(String.valueOf(CurrentUser.getInstance().getWallet().getCurrent_balance()) + "€");
			wallet_switch.setVisible(true);
			wallet_switch.setState(true);
			walletEnabled=true;
			handleSwitchChange();
			// A click anywhere on the pane flips both the flag and the switch; the switch's own
			// listener handles clicks on the switch itself, so the two stay in agreement.
			EventHandler<MouseEvent> onClick=new EventHandler<MouseEvent>() 
			{
				
				@Override
				public void handle(MouseEvent mouseEvent) 
				{
					walletEnabled=!walletEnabled;
					wallet_switch.toggleState();
					handleSwitchChange();
				}
			};
			wallet_pane.setOnMouseClicked(onClick);
			wallet_switch.setonSwitchClickListener(new ToggleSwitch.onSwitchClickListener() 
			{
				@Override
				public void onSwitchClick(boolean state) 
				{
					walletEnabled=state;
					handleSwitchChange();
				}
			});
        }
		else if(CurrentUser.getInstance().getWallet()!=null 
				&& CurrentUser.getInstance().getWallet().getCurrent_balance()>0 
				&& CurrentUser.getInstance().isFrom_cache()
				)
		{
			wallet_pane.setVisible(true);
			wallet_amount.setText(String.valueOf(CurrentUser.getInstance().getWallet().getCurrent_balance()) + "€");
			walletEnabled=false;
			wallet_switch.setState(false);
			wallet_switch.setVisible(false);
			wallet_pane.setStyle(walletStyle+"-fx-background-color: #9E9E9E;");
			// Removes any earlier click handler so a cached wallet cannot be switched on.
			wallet_pane.setOnMouseClicked(null);
		}
		else
		{
			walletEnabled=false;
			wallet_switch.setState(false);
			wallet_switch.setVisible(true);
			wallet_pane.setVisible(false);
		}
		
	}
	
	
	
    /**
     * Shows the subscriptions the user holds that the shop also offers: none hides the redeem
     * button, one shows a pane with the remaining count and a redeem button, and several show a
     * count that opens the multi-subscription view.
     */
    public void handleSubscription()
    {
    	CurrentUser user=CurrentUser.getInstance();
    	List<CurrentUser.SubscriptionProductUser> userSubProds = user.getSubscription_products();
    	List<SubscriptionProduct> matchingSUbs = CurrentShop.getInstance().getMatchingSubscription_products(userSubProds);
    	subscription_pane.setVisible(false);
    	multi_subscription_pane.setVisible(false);
    	if (matchingSUbs.isEmpty())
        	scale_subscription.setVisible(false);
        else if (matchingSUbs.size()==1)
        {
        	subscription_pane.setVisible(true);
        	scale_subscription.setVisible(true);
        	SubscriptionProduct subProd = matchingSUbs.get(0);
        	CurrentUser.SubscriptionProductUser userSubProd=null;
        	// Finds the user's record for this product by id; if none matches, the remaining count
        	// text is not set.
        	for(CurrentUser.SubscriptionProductUser spu : userSubProds)
        		if(spu.getSubscription_id().equals(subProd.getId()))
        		{
        			userSubProd=spu;
        			break;
        		}
        	if(userSubProd!=null)
        	{
        		// Remaining is the product's total quantity minus what the user has already taken;
        		// for example, 10 total and 3 taken shows "7 rimanenti".
        		int remaining =  subProd.getQuantity() - userSubProd.getQuantity_get(); 
	        	subscription_item_count.setText(String.valueOf(remaining)+" rimanenti");
        	}
        	subscription_image.setImage(new javafx.scene.image.Image(subProd.getImage_url()));
        	subscription_name.setText(subProd.getName());
        	Logger.info("scale_subscription setOnMouseClicked");
        	benefitsEventSend=false;
        	// Copied into an effectively final local so the click lambda can capture it.
        	CurrentUser.SubscriptionProductUser finalUserSubProd = userSubProd;
			scale_subscription.setOnMouseClicked(mouseEvent ->
        	{
				// Users with benefits disallowed get an event posted to the server instead of a
				// redeem.
				if (!CurrentUser.getInstance().isBenefits_disallawed())
				{
					Logger.info("scale_subscription mouseEvent");
					// The spinner replaces the pane content until the request finishes, on either
					// outcome.
					scale_subscription_spinner.setVisible(true);
					subscription_pane_content.setVisible(false);

					String pass_content = null;
					if (user.getPass_object() != null)
						pass_content = user.getPass_object().getPass_content();
					// The receipt amount is the product's coins per product divided by 10, so 50
					// coins gives 5.0, and the subscription id is attached afterwards.
					ReceiptPost receipt = new ReceiptPost(user.getId(), subProd.getCoins_per_product() / 10.,
							user.getPass(), pass_content, user.isFrom_qr_code(), false, user.isFrom_scan(), user.isFrom_numpad(), user.isFrom_search());
					receipt.setSubscription_id(subProd.getId());

					RestClient.getInstance().postReceipts(receipt, new GenericCallback<ReceiptResponse>() {
						@Override
						public void success(ReceiptResponse object) {
							// The local user record is updated before the count is recomputed, so
							// the shown count matches what the next click sees; at zero the redeem
							// button hides.
							finalUserSubProd.addQuantity(subProd.getQuantity());
							object.setSubscription_id(subProd.getId());
							AblyHandler.getInstance().publish(new Gson().toJson(object));
							int remaining = subProd.getQuantity() - finalUserSubProd.getQuantity_get();
							subscription_item_count.setText(String.valueOf(remaining)+" rimanenti");
							scale_subscription_spinner.setVisible(false);
							subscription_pane_content.setVisible(true);
							if (remaining == 0)
								scale_subscription.setVisible(false);
						}

						@Override
						public void failure(Integer error_code) {
							scale_subscription_spinner.setVisible(false);
							subscription_pane_content.setVisible(true);
						}
					});
				}
				else
				{
					Event event = new Event(Event.TYPE.benefits_disallawed.name(), Event.VALUE.subscription.name(), "user", user.getId());
					RestClient.getInstance().postEvent(event);
					benefitsEventSend = true;
				}
        	});
        }
        else
        {
            multi_subscription_pane.setVisible(true);
            subscription_count.setText(String.valueOf(matchingSUbs.size()));
            multi_subscription_pane.setOnMouseClicked(new EventHandler<MouseEvent>() 
        	{
				@Override
				public void handle(MouseEvent mouseEvent) 
				{
					LorrerioApplication.getInstance().showMultiSubscription();
				}
			});
        }
    }
	
	/**
	 * The window moves by dragging its background: a press stores the pointer-to-corner offset,
	 * and each drag restores it. A stage at x 100 pressed at screen x 150 gives -50, so dragging
	 * to 200 moves the stage to 150.
	 */
	private void handleDraggable()
	{
		anchorpane.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) 
            {
                xOffset = primaryStage.getX() - event.getScreenX();
                yOffset = primaryStage.getY() - event.getScreenY();
            }
        });
        anchorpane.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) 
            {
            	primaryStage.setX(event.getScreenX() + xOffset);
            	primaryStage.setY(event.getScreenY() + yOffset);
            }
        });
        anchorpane.getScene().setCursor(Cursor.HAND);
	}
	//Mouse
	@FXML
    private void clickGrid(MouseEvent event) 
	{
		Logger.info("clickGrid");
    	
    	 // A click on a key's text uses that text directly, a click elsewhere in a cell is mapped
    	 // through its row and column, and a click on the grid background itself is ignored.
    	 Node clickedNode = event.getPickResult().getIntersectedNode();
    	 if(clickedNode instanceof  Text)
    	 {	
    		handleText(((Text)clickedNode).getText());
    	 }	 
    	 else if (clickedNode != coins_keyboard) 
    	 {
             // click on descendant node
             Integer colIndex = GridPane.getColumnIndex(clickedNode);
             Integer rowIndex = GridPane.getRowIndex(clickedNode);
             System.out.println("Mouse clicked cell: " + colIndex+" And: "+rowIndex);
             
             handleGrid(rowIndex, colIndex);
         }
    }
	@FXML
	private void clickDelete(MouseEvent event) 
	{
		handleDelete();
	}
	@FXML
	private void touchDelete(TouchEvent event) 
	{
		handleDelete();
	}
	/**
	 * Rows map top to bottom as 7 8 9, then 4 5 6, then 1 2 3, then 0, 00 and confirm; any other
	 * row does nothing.
	 */
	private void handleGrid(Integer rowIndex,Integer colIndex) 
	{
		if(rowIndex==null||rowIndex==0)
        {
        	handleText(handleRowzero(colIndex));
        } 
        else if(rowIndex==1)
        {
        	handleText(handleRowone(colIndex));
        }
        else if(rowIndex==2)
        {
        	handleText(handleRowtwo(colIndex));
        }
        else if(rowIndex==3)
        {
        	handleText(handleRowthree(colIndex));
        }
	}
	//Touch
	@FXML
    private void touchGrid(TouchEvent event) 
	{

		// Touch uses the event source rather than the picked node, so it maps only through the
		// indexes of the node the handler is attached to.
		Node clickedNode = (Node) event.getSource();
		if (clickedNode != coins_keyboard) 
		{
			// touch on descendant node
			Integer colIndex = GridPane.getColumnIndex(clickedNode);
			Integer rowIndex = GridPane.getRowIndex(clickedNode);
			System.out.println("Mouse clicked cell: " + colIndex + " And: " + rowIndex);
			handleGrid(rowIndex, colIndex);
		}
		

	}
	
	@FXML
	public void checkEvent(ActionEvent event)
	{
		// Blue with white text when the single booster is on, white with black when it is off; it
		// runs on user action and once from populateDatas.
		if(cb1.isSelected()) {
			 extra_coins_pane.setStyle("-fx-background-color: #007AFF; -fx-background-radius: 8px;");
			 cb1.setTextFill(Color.WHITE);
		 }else{
			 extra_coins_pane.setStyle("-fx-background-color: #fff;");
			 cb1.setTextFill(Color.BLACK);
		 }
	}
	
	
	/**
	 * Column 2 of the last row is the confirm key: it opens the confirmation step and returns an
	 * empty digit, so handleText only reformats the amount.
	 */
	private String handleRowthree(Integer colIndex) 
	{
		if(colIndex==null||colIndex==0)
    		return "0";
    	else if(colIndex==1)
    		return "00";
    	else if(colIndex==2)
    		goForReceipt();
    	return "";
	}
	
	private String handleRowtwo(Integer colIndex) 
	{
		if(colIndex==null||colIndex==0)
    		return "1";
    	else if(colIndex==1)
    		return "2";
    	else if(colIndex==2)
    		return "3";
    	return "";
	}
	
	private String handleRowone(Integer colIndex) 
	{
		if(colIndex==null||colIndex==0)
    		return "4";
    	else if(colIndex==1)
    		return "5";
    	else if(colIndex==2)
    		return "6";
    	return "";
	}
	
	private String handleRowzero(Integer colIndex) 
	{
		if(colIndex==null||colIndex==0)
    		return "7";
    	else if(colIndex==1)
    		return "8";
    	else if(colIndex==2)
    		return "9";
    	return "";
	}
	
	/**
	 * Drops the last character and lets handleText renormalise: "12,34€" becomes "12,3", which
	 * handleText reads as 123 cents and shows as "1,23", so digits shift right like a till. Text
	 * of one character or less is only reformatted.
	 */
	private void handleDelete() 
	{
		String value=coins_textfield.getText().trim();
		if(value.length()>1)
		{
			value=value.replace("€", "");
			value=value.substring(0, value.length()-1);//delete last element
			coins_textfield.setText(value+"€");
			inStr=value;
		}

		handleText("");
	}

	/**
	 * Treats the digits as cents: it strips separators and the currency symbol, appends the digit,
	 * divides by 100, reformats in the default locale's currency, then removes the symbol and
	 * non-breaking spaces. From "0,05", a 3 gives "053", then 0.53, then "0,53"; an empty digit
	 * only reformats.
	 */
	private void handleText(String inDigit)
	{
		Logger.info("inStr length="+inStr.length());
		Logger.info("inDigit length="+inDigit.length());
		Logger.info("inDigit="+inDigit);
		
		// Notifies listeners of a key press through AblyHandler; the starting "0.00" already has
		// four characters, so this fires from the first key.
		if(inStr.length()>=4)
    		AblyHandler.getInstance().publish(new Gson().toJson(new CoinsPressed()));
    	///CHECK LENGTH
    	if(inStr.length()>6&&!inDigit.isEmpty())
    	{
    		Logger.info("return");
    		return;
    	}
    	// At exactly six characters, such as "123,45", the 00 key adds only one zero.
    	if (inStr.length()==6 && inDigit.equals("00"))
    		inDigit="0";
    	// Symbol of the default locale's currency, used to strip both the old text and the new
    	// format; the field always appends € itself.
    	String euro=NumberFormat.getCurrencyInstance().getCurrency().getSymbol();//ex:"$"
    	Logger.info("euro="+euro);
    	String cleanString = inStr.replaceAll("["+euro+",.]", ""); //put them all together
    	String stringTemp =cleanString+inDigit;
    	Logger.info("stringTemp="+stringTemp);
    	String formatted = NumberFormat.getCurrencyInstance().format(Double.parseDouble(stringTemp)/100);
    	Logger.info("formatted="+formatted);
    	formatted=formatted.replace(euro, "").replace("\u00a0", "");
    	
    	inStr=formatted.replaceAll(" ", "");
    	Logger.info("inStr="+inStr+"/");
    	coins_textfield.setText(inStr+"€");
	}
	
	/**
	 * Copies the user's identity and pass data into a receipt for the given amount, then applies
	 * boosters and wallet.
	 */
	private ReceiptPost buildReceiptPost(double amount) 
	{
		String pass_content=null;
		if(CurrentUser.getInstance().getPass_object()!=null)
			pass_content= CurrentUser.getInstance().getPass_object().getPass_content();
		ReceiptPost receiptPost=new ReceiptPost(CurrentUser.getInstance().getId(),
				amount,CurrentUser.getInstance().getPass(),pass_content,
				CurrentUser.getInstance().isFrom_qr_code(),false,
				CurrentUser.getInstance().isFrom_scan(),CurrentUser.getInstance().isFrom_numpad(),CurrentUser.getInstance().isFrom_search());

		List<Booster> checkedBooster = CurrentShop.getInstance().getEnabledBoosters();
		if (!checkedBooster.isEmpty())
		{
			// Every enabled booster's id is listed, but multiplier and addition hold one value
			// each, so when several boosters set the same one the last in the list wins.
			for (Booster booster : checkedBooster) 
			{
				if(booster.getMultiplier()!=null)
					receiptPost.setMultiplier(booster.getMultiplier());
				else if(booster.getAddition()!=null)
					receiptPost.setAddition(booster.getAddition());
				
				receiptPost.addBoosterId(booster.get_id());
			}
		}
		//WALLET
		WalletUser walletU=CurrentUser.getInstance().getWallet();
		if(walletEnabled&&walletU!=null)
		{
			// The wallet amount is the smaller of the receipt amount and the balance: 30 against a
			// balance of 20 gives 20.
			receiptPost.setWalletAmount(receiptPost.getAmount());
			// the wallet covers at most its current balance
			if(receiptPost.getAmount()>walletU.getCurrent_balance())
				receiptPost.setWalletAmount(walletU.getCurrent_balance());
			
		}
		return receiptPost;
	}
	
	/**
	 * Clears the pending state, closes this window through the application, shows the success view
	 * and publishes the response JSON.
	 */
	private void receiptSuccess(ReceiptPost receiptPost, ReceiptResponse rr) 
	{
		Logger.info("Receipt success");
		pendingReceiptPost = null;
		receiptSending = false;
		LorrerioApplication.getInstance().close(false);
		LorrerioApplication.getInstance().showReceiptSuccess(receiptPost);
		Gson gson=new Gson();
		String json=gson.toJson(rr);
		Logger.info("json="+json);
		AblyHandler.getInstance().publish(json);
	}

	private void goForReceipt()
	{
		// Zero in either decimal style does nothing; otherwise the receipt is built here, so
		// toggling the wallet afterwards does not change its amounts until the confirm key is
		// pressed again.
		if(inStr.equals("0,00")||inStr.equals("0.00"))
			return;
		coins_keyboard.setVisible(false);
		button_confirm_pane.setVisible(true);
		button_confirm.setDisable(false);
		receiptSending = false;

		// Double.valueOf only accepts a dot, so every separator but the last, which is the
		// decimal one, is dropped, and a comma decimal from the locale format is converted.
		Double amount=Double.valueOf(inStr.replaceAll("[,.](?=.*[,.])", "").replace(",", "."));
		pendingReceiptPost = buildReceiptPost(amount);
		// With a balance of 20 and an amount of 30, the message shows 20,00, 30,00 and a
		// difference of 10,00, formatted in the default locale.
		String wallet_insufficient="Il Wallet di %.2f€ del cliente non copre l'importo totale di %.2f€. Continua chiedendo al cliente di coprire la differenza di %.2f€ o modifica l'importo.";
		WalletUser walletU=CurrentUser.getInstance().getWallet();
		if(walletEnabled&&walletU!=null)
		{
			//WALLET
			if(amount>walletU.getCurrent_balance())
			{
				wallet_text_insufficient.setVisible(true);
				wallet_text_insufficient.setText(String.format(wallet_insufficient,walletU.getCurrent_balance(),amount,amount-walletU.getCurrent_balance()));
			}
			else
				wallet_text_insufficient.setVisible(false);
		}
		else
			wallet_text_insufficient.setVisible(false);
		
		button_confirm.setOnMouseClicked(new EventHandler<MouseEvent>() 
    	{
			@Override
			public void handle(MouseEvent mouseEvent) 
			{
				// Ignores clicks while a send is running or after cancel, so each confirmation
				// posts its receipt at most once.
				if(receiptSending || pendingReceiptPost == null)
					return;
				receiptSending = true;
				button_confirm.setDisable(true);
				Logger.info("CurrentUser.getInstance()="+CurrentUser.getInstance());

				ReceiptPost receiptPost = pendingReceiptPost;
				// The endpoint follows the pending receipt, built when the confirm key was pressed:
				// one with a wallet amount goes through postReceiptsHttp, others through
				// postReceipts.
				if(receiptPost.getWallet_amount()!=null)
		        {
		        	RestClient.getInstance().postReceiptsHttp(receiptPost, new GenericCallback<ReceiptResponse>() 
		        	{
		    				@Override
		    				public void success(ReceiptResponse object) 
		    				{
		    					receiptSuccess(receiptPost, object);
		    				}
							@Override
							public void failure(Integer error_code) 
							{
								// A failure re-enables the button so staff can retry the same
								// pending receipt.
								receiptSending = false;
								button_confirm.setDisable(false);
								if(error_code != null && error_code == 409)
								{
									// 409: duplicate receipt, treated as success
									Logger.info("Receipt duplicate treated as success");
									// The locally built response uses the receipt's own amount,
									// addition and multiplier and the user's current coins.
									ReceiptResponse rr = new ReceiptResponse(CurrentUser.getInstance().getShop_coins(), receiptPost.getAmount(), receiptPost.getAddition(), receiptPost.getMultiplier());
									receiptSuccess(receiptPost, rr);
								}
								else
									Logger.info("Receipt failure");
							}});
		        }
		        else
		        {
		        	RestClient.getInstance().postReceipts(receiptPost, new GenericCallback<ReceiptResponse>() 
		        	{
		    				@Override
		    				public void success(ReceiptResponse object) 
		    				{
		    					receiptSuccess(receiptPost, object);
		    				}
							@Override
							public void failure(Integer error_code) 
							{
								receiptSending = false;
								button_confirm.setDisable(false);
								Logger.info("Receipt failure");
							}});
		        }
			}
		});
		// Cancel returns to the keypad with the typed amount kept and discards the pending
		// receipt.
		cancel_button.setOnMouseClicked(new EventHandler<MouseEvent>() 
    	{
			@Override
			public void handle(MouseEvent mouseEvent) 
			{
				coins_keyboard.setVisible(true);
				button_confirm_pane.setVisible(false);
				button_confirm.setDisable(false);
				pendingReceiptPost = null;
				receiptSending = false;
			}
		});
    }
	
	/**
	 * Must be called before close, which closes this stage.
	 */
	public void setStage(Stage stage) 
	{
		this.stage=stage;	
	}
	
	public void close()
	{
		// Clears the current user singleton before closing, so later reads see no customer.
		CurrentUser.setNull();
		stage.close();
	}

	
}
