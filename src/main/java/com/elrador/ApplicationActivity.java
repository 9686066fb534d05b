/*
 * Runs the app's single portrait activity: it picks the backend environment, wires the dispatcher,
 * UI dictionary and web view, hides every screen except the splash, then either logs in from a
 * saved credential file or shows the launcher. UiManager attaches listeners to views found by
 * string id, and each launcher go button calls the matching execute_ method by reflection. Those
 * methods validate fields and hand login, sign-up, password reset or demo registration to
 * UserActivityManager on a new thread. The current-view name and UserActivityManager's request
 * state are shared by the open, close and go handlers.
 */
package com.elrador;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.elrador.sys.messaging.Dispatcher;
import com.elrador.sys.messaging.broker.UiBroker;
import com.elrador.sys.messaging.messenger.UiMessenger;
import com.elrador.util.AppSettings;
import com.elrador.util.AppUiDictionary;
import com.elrador.util.FieldValidator;
import com.elrador.util.user.UserActivityManager;
import com.elrador.web.WebViewHandler;
import com.elrador.web.WebViewHandlerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationActivity extends AbstractBaseActivity {

	/**
	 * Must be one of the three names registered in _initializeAppSettings; _setSettings passes it
	 * to AppSettings.setEnvironmentTo to choose the base URL.
	 */
	private final String ENV = "BETA"; // Valid values are BETA, TEST, LOCAL
	/**
	 * Base URL of the selected environment, assigned in _setSettings.
	 */
	private String URL;

	/**
	 * Upper bound for background picks, so assets background_1.jpg through background_6.jpg are
	 * drawn from.
	 */
	private final int NUMBER_OF_BACKGROUNDS = 6;
	/**
	 * This activity seen through the BaseActivity interface; set in _setup and used by the
	 * execute_ methods to read button labels.
	 */
	private BaseActivity self;
	
	/**
	 * Inner-class helpers, so each one reaches the view and resource methods of the activity
	 * instance that created it.
	 */
	private AppHelper helper = new AppHelper();
	private UiManager uiManager = new UiManager();
	private FieldValidator fieldValidator = new FieldValidator();
	private EventManager eventManager = new EventManager();
	private UserActivityManager userActivityManager = new UserActivityManager();

	/**
	 * Order matters: settings come first, and _setup initializes AppUiDictionary before the
	 * getViewGroup call below reads from it; only the splash is then visible while the session
	 * check decides what follows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_application);
		
		_initializeAppSettings();
		_setup();
		
		//Hide all views
		String[] views = AppUiDictionary.getViewGroup("ui_all_screens");
		toggleGroupOfViewsVisibility(false, views);
		
		toggleViewVisibility(true, "splash");
		
		eventManager.checkForExistingSession();
	}

	/**
	 * Android calls onResume right after onCreate, so on first launch _setup runs twice; each run
	 * registers the ui messenger again, re-attaches listeners, re-picks random backgrounds and
	 * calls WebViewHandlerFactory.create again.
	 */
	@Override
	protected void onResume() {
		
		Log.i(LOG_TAG,"My state has been resumed!");
		
		_setup();
		
		super.onResume();
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }
	
	

	/**
	 * Registers one base URL per environment name, then activates ENV.
	 */
	private void _initializeAppSettings() {
		
		AppSettings settings = AppSettings.getInstance();
		settings.addNew("BETA", "https://app.streamco.example/beta/");
		settings.addNew("TEST", "https://app.streamco.example/test/");
		settings.addNew("LOCAL", "http://192.168.1.109/tv5app-web/");
		
		_setSettings(ENV);
	}
	
	private void _setSettings(String env) {
		
		AppSettings.setEnvironmentTo(env);
		
		AppSettings.Setting setting = AppSettings.getCurrentSettings();
		URL = setting.getUrl();
		
		Log.i(LOG_TAG, "The application is using: " + URL);
	}
	
	/**
	 * Gives Dispatcher this activity and registers a UiMessenger under the name "ui".
	 */
	private void _initializeAppDispatcher() {
		
		Log.i(LOG_TAG, "Initializing dispatchers");
		
		Dispatcher.setActivity( ApplicationActivity.this );
		
		Dispatcher.registerMessenger("ui", new UiMessenger());
	}
	
	/**
	 * AppUiDictionary and FieldValidator are initialized before the UiManager steps because those
	 * steps read view groups from the dictionary.
	 */
	private void _initializeUi() {
		
		//Initialize AppUiDictionary
		AppUiDictionary.initialize(ApplicationActivity.this);
		FieldValidator.initialize(ApplicationActivity.this);
		
		uiManager.addBackgroundsToScreens();
		uiManager.setEventListenersForLauncherScreen();
		uiManager.initializeActionBar();
		uiManager.initializeNotificationBlocks();
		uiManager.initializeExternalViewer();
		uiManager.initializeLiveStream();
		
	}
	
	private void _setup() {
		
		self = ApplicationActivity.this;
		
		_initializeAppDispatcher();
		_initializeUi();
		
		userActivityManager.initialize(ApplicationActivity.this);
		WebViewHandlerFactory.initialize(ApplicationActivity.this);
		WebViewHandlerFactory.create("appWebView");
	}
	
	

	/**
	 * Chooses the first screen after the splash from whether the private credential file exists.
	 */
	public class EventManager {
		
		/**
		 * With the file present the launcher stays hidden and a background thread logs in with the
		 * stored emailAddress and password. An unreadable file or a missing key raises
		 * JSONException, the file is deleted and the check reruns on the UI thread, where the else
		 * branch now shows the launcher.
		 */
		public void checkForExistingSession() {

			Log.i(LOG_TAG, "Checking for session credentials");

			if (_credFileExists()) {

				Log.i(LOG_TAG, "-- Credential file exists");
				
				UiBroker.toggleView(false, "launcherScreen");
				
				(new Thread(new Runnable() {
					public void run() {
						try {
							JSONObject credential = _readCredFile();
							// _readCredFile returns null on any read or parse failure; turning
							// that into JSONException sends it down the same cleanup path as a
							// missing key.
							if (credential == null) throw new JSONException("Unreadable credential file");

							String emailAddress = credential.getString("emailAddress");
							String password = credential.getString("password");

							userActivityManager.loginUser(emailAddress, password);
						} catch (JSONException e) {
							Log.e(LOG_TAG, "Error processing JSON object", e);

							// A credential that can't be read signs no one in: it goes, and the launcher shows
							deleteFile(CREDENTIALS);
							runOnUiThread(new Runnable() {
								public void run() {
									checkForExistingSession();
								}
							});
						}

					}
				})).start();

			} else {
				
				Log.i(LOG_TAG, "-- Credential file doesn't exists");
				
				// Recorded as the current view, which closeCurrentView reads when a screen is
				// closed.
				setCurrentView("launcherScreen");
				
				UiBroker.toggleView(true, "launcherScreen");

				// Fades the splash over 600 ms after the launcher is made visible; the listener
				// hides the splash when the fade ends so it stops covering the launcher.
				Animation anim = applyAnimationToView("abc_fade_out", getViewById("splash"));
				anim.setDuration(600);
				anim.start();

				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						hideView("splash");
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
			}

		}
		
		
		/**
		 * Looks in the app's private files directory, the same place openFileInput reads from.
		 */
		private boolean _credFileExists() {

			Context ctx = getBaseContext();
			File credFile = ctx.getFileStreamPath(CREDENTIALS);

			return (credFile.exists());
		}
		

		/**
		 * Joins the lines with no separator, so the file must hold one JSON object; returns null
		 * on I/O or JSON errors instead of throwing.
		 */
		private JSONObject _readCredFile() {

			try {
				
				Log.i(LOG_TAG, "Reading credential file");

				InputStream inputStream = openFileInput(CREDENTIALS);

				if (inputStream != null) {

					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

					StringBuilder stringBuilder = new StringBuilder();

					String receiveString = "";
					while ((receiveString = bufferedReader.readLine()) != null) {
						stringBuilder.append(receiveString);
					}

					inputStream.close();

					Log.i(LOG_TAG, "Credentials read");

					return new JSONObject(stringBuilder.toString());
				}

			} catch (IOException e) {
				Log.e(LOG_TAG, "There is a problem with the credential file", e);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "There is a problem in creating the user credential object", e);
			}
	
			return null;
		}
	}
	
	
	/**
	 * Attaches listeners to views fetched by string id and holds the execute_ actions that go
	 * buttons call by name.
	 */
	public class UiManager {
		
		public void addBackgroundsToScreens() {
			
			//Add backgrounds to screens
			String[] views = AppUiDictionary.getViewGroup("ui_screens_with_background");
			
			//Dynamic background image resolution
			DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
	
			// Height is 110% of the screen height, floored, and width keeps a 1059:800 ratio to
			// it; on a 1920-pixel-tall screen that gives 2112 by 2795 after integer division.
			int newHeight = (int)Math.floor(1.1 * metrics.heightPixels);
			int newWidth = newHeight * 1059 / 800;
			
			// The whole loop sits in one try, so a failure on one view, such as an unreadable
			// asset, leaves the later views in the group without backgrounds.
			try {
				
				// One LayoutParams object is shared by every view in the group, each anchored
				// bottom-center.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
					params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	
				View v;
				int random = 0;
				Drawable backgroundImage;
				
				for (int i = 0; i < views.length; i ++) {
					
					v = getViewById(views[i]);
					
					// Each screen draws its own number from 1 to 6, so two screens may get the
					// same image.
					random = helper.randomizedFromRange(1, NUMBER_OF_BACKGROUNDS);
					backgroundImage = helper.getAssetImage("background_" + random + ".jpg");
					
					v.setLayoutParams(params);
					applyDrawableToView(backgroundImage, v);
				}
				
			} catch (Exception e) {
				Log.e(LOG_TAG, "There seems to be an error.", e);
			}
		}
		
		/**
		 * Every name in the ui_launcher_screens group must have the open_, close_ and go_ views
		 * and the label string that initializeScreen builds from it.
		 */
		public void setEventListenersForLauncherScreen() {
			
			String[] screens = AppUiDictionary.getViewGroup("ui_launcher_screens");
			
			for (int i = 0; i < screens.length; i ++) {
				initializeScreen(screens[i]);
			}
		}
		
		/**
		 * Builds every id from the screen name; for "login" these are loginScreen, go_login,
		 * label_login, open_loginScreen, close_loginScreen and execute_login.
		 */
		public void initializeScreen(String screenName) {

			Log.i(LOG_TAG, "Initializing screen: " + screenName);

			final String SCREEN = screenName + "Screen";
			final String GO_BUTTON = "go_" + screenName;
			final String BUTTON_LABEL = "label_" + screenName;
			final String OPEN_SCREEN = "open_" + SCREEN;
			final String CLOSE_SCREEN = "close_" + SCREEN;
			// Because this UiManager is passed as the target below, executeCall looks the method
			// up here, so each screen name needs a matching no-argument execute_ method in this
			// class.
			final String CALLER = "execute_" + screenName;
			
			//Add listener to OPEN SCREEN and CLOSE SCREEN button
			getViewById(OPEN_SCREEN).setOnClickListener(openTargetLandingView(SCREEN, GO_BUTTON, BUTTON_LABEL));
			getViewById(CLOSE_SCREEN).setOnClickListener(closeCurrentView(GO_BUTTON));

			//Add listener to GO BUTTON to run the screen's execute_ method
			getViewById(GO_BUTTON).setOnClickListener(executeCall(CALLER, this));
		}
		
		
		/**
		 * Maps each action-bar icon id to the panel it opens. executeCall runs this again, which
		 * re-attaches the listeners and moves the highlight back to abHome.
		 */
		public void initializeActionBar() {
			
			Map<String, String> viewsOnActionBar = AppUiDictionary.getViewGroupMapping("ui_actionbar_icons");
			
			//Attach on-tap event listener for action bar icons 
			for (String id : viewsOnActionBar.keySet()) {
				
				View view = getViewById(id);
				view.setOnClickListener(onClickOnActionBarIcon(viewsOnActionBar.get(id),viewsOnActionBar));
			}
			
			setSelectedItemOnActionBar(getViewById("abHome"), viewsOnActionBar);
		}
		
		public void initializeNotificationBlocks() {
			
			//"Next on your tv" notification block
			getViewById("closeNotification").setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					UiBroker.hideNextShowNotification();
				}
			});
			
			//Go To Show button
			getViewById("gotoShow").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows the preloader before loading "app" in the shared appWebView handler,
					// then hides the next-show block.
					UiBroker.toggleView(true, "bodyPreloader");
					WebViewHandlerFactory.getHandler("appWebView").loadUrl("app");
					
					UiBroker.toggleNextShowNotificationBlock(false);
				}
			});
			
			//Close NEXT SHOW Notification block button
			getViewById("closeNotificationBlock").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiBroker.toggleNextShowNotificationBlock(false);
				}
			});
			
		}
		
		public void initializeExternalViewer() {
			
			getViewById("closeExternalViewer").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiBroker.toggleExternalViewer(false, "");
				}
			});
		}
		
		public void initializeLiveStream() {
			
			final VideoView liveStreamer = (VideoView)getViewById("liveStreamViewer");
			
			liveStreamer.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if ( liveStreamer.isPlaying() ) {
						liveStreamer.pause();
					} else {
						liveStreamer.start();
					}
					
					// Returning false leaves the touch unconsumed, so the VideoView's own handling
					// still runs after the play/pause toggle.
					return false;
				}
			});
			
			getViewById("closeLiveStream").setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UiBroker.watchLiveStream(false);
				}
			});
		}
		

		/**
		 * Runs from the go button listener on the UI thread. Fields are checked synchronously, and
		 * only a valid form starts a thread, so UserActivityManager.loginUser runs off the UI
		 * thread.
		 */
		public void execute_login() {
			
			Log.i(LOG_TAG, "Logging User");

			//Define which fields to validate
			final String LOGIN_ERROR_MESSAGE = "error_login";
			// Pairs each field's view id with the name of the check passed to
			// FieldValidator.validate; as a HashMap, its iteration order is not the insertion
			// order.
			Map<String, String> fieldsToValidate = new HashMap<String, String>();
				fieldsToValidate.put("loginEmailAddress", "validateEmailField");
				fieldsToValidate.put("loginPassword", "validateFieldNotEmpty");
			
			//Validate fields 
			FieldValidator validator = FieldValidator.validate(fieldsToValidate, LOGIN_ERROR_MESSAGE);
			
			
			//When fields are valid, try to login the user
			if ( !validator.hasErrors() ) {
				
				(new Thread(new Runnable() {
					
					@Override
					public void run() {
				
						//Get credentials from the fields
						EditText emailField = (EditText) getViewById("loginEmailAddress");
						EditText passwordField = (EditText) getViewById("loginPassword");
						
						userActivityManager.loginUser(emailField.getText().toString(), passwordField.getText().toString());
					}
				})).start();	

			} else {			
				
				// On failure the go button, which executeCall set to "...", gets its label_login
				// text back.
				validator.notifyErrorMessage();
				
				//Resetting the state of the go button
				UiBroker.updateUI("go_login", self.getText("label_login"));
			}
		}

		
		/**
		 * Same pattern as execute_login with four fields; the thread builds an email, password and
		 * name object for registerUser.
		 */
		public void execute_signUp(){
			
			Log.i(LOG_TAG, "Signing Up User");

			//Define which fields to validate
			final String SIGN_UP_ERROR_MESSAGE = "error_signUp";
			Map<String, String> fieldsToValidate = new HashMap<String, String>();
				fieldsToValidate.put("signUpEmailAddress", "validateEmailField");
				fieldsToValidate.put("signUpPassword", "validateFieldNotEmpty");
				fieldsToValidate.put("signUpFirstName", "validateFieldWithLettersOnly");
				fieldsToValidate.put("signUpLastName", "validateFieldWithLettersOnly");
			
			//Validate fields 
			FieldValidator validator = FieldValidator.validate(fieldsToValidate, SIGN_UP_ERROR_MESSAGE);
			
			
			//When fields are valid, proceed to sign-up
			if ( !validator.hasErrors() ) {

				(new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						//Create a user object to register
						JSONObject userDetails = new JSONObject();
						
						EditText emailField = (EditText) getViewById("signUpEmailAddress");
						EditText passwordField = (EditText) getViewById("signUpPassword");
						
						EditText firstNameField = (EditText) getViewById("signUpFirstName");
						EditText lastNameField = (EditText) getViewById("signUpLastName");
						
						// The full name is the first and last names joined by one space, so Ana
						// and Lee give "Ana Lee".
						StringBuilder sb = new StringBuilder();
						sb.append(firstNameField.getText().toString());
						sb.append(" ");
						sb.append(lastNameField.getText().toString());
						
						// If a put fails, the error is only logged and registerUser still receives
						// whatever keys were already set.
						try {
							userDetails.put("email", emailField.getText().toString());
							userDetails.put("password", passwordField.getText().toString());
							userDetails.put("name", sb.toString());
						} catch (JSONException e) {
							Log.e(LOG_TAG, "There is an error in creating user details", e);
						}
						
						userActivityManager.registerUser(userDetails);
						
					}
				})).start();

			} else {
				
				validator.notifyErrorMessage();
				
				//Resetting the state of the go button
				UiBroker.updateUI("go_signUp", self.getText("label_signUp"));
			}
		}
		
		
		/**
		 * Validates only the e-mail field, then asks UserActivityManager.resetPassword on a new
		 * thread.
		 */
		public void execute_remindMe() {
			
			Log.i(LOG_TAG, "Send password reset instructions");

			//Define which fields to validate
			final String REMIND_ME_ERROR_MESSAGE = "error_remindMe";
			Map<String, String> fieldsToValidate = new HashMap<String, String>();
				fieldsToValidate.put("remindMeEmailAddress", "validateEmailField");
			
			//Validate fields 
			FieldValidator validator = FieldValidator.validate(fieldsToValidate, REMIND_ME_ERROR_MESSAGE);
			
			//When fields are valid, request a password reset
			if ( !validator.hasErrors() ) {
				
				(new Thread(new Runnable() {
					public void run() {
					
				
						//Get the email address from the field
						EditText emailField = (EditText) getViewById("remindMeEmailAddress");
						final String email = emailField.getText().toString();
						
						userActivityManager.resetPassword(email);
					}
				})).start();

			} else {			
				
				validator.notifyErrorMessage();
				
				//Resetting the state of the go button
				UiBroker.updateUI("go_remindMe", self.getText("label_remindMe"));
			}
		}
		
		public void execute_demo(){
			
			Log.i(LOG_TAG, "Use demo account");

			//Define which fields to validate
			final String DEMO_ERROR_MESSAGE = "error_demo";
			Map<String, String> fieldsToValidate = new HashMap<String, String>();
				fieldsToValidate.put("demoPreferredName", "validateFieldWithLettersOnly");
			
			//Validate fields 
			FieldValidator validator = FieldValidator.validate(fieldsToValidate, DEMO_ERROR_MESSAGE);
			
			EditText preferredName;
			
			// Unlike the other actions, the details are built on the UI thread before the thread
			// starts; userDetails is final so the Runnable can capture it.
			if ( !validator.hasErrors() ) {
				
				final JSONObject userDetails = new JSONObject();
				
				preferredName = (EditText) getViewById("demoPreferredName");
				
				// The e-mail local part joins two random five-digit numbers, so 12345 and 67890
				// give user-demo-12345-67890 and repeated demo sign-ups differ.
				try {
					
					//Generate demo account details
					userDetails.put("email", "user-demo-" + helper.randomizedFromRange(10000,99999) + "-" + helper.randomizedFromRange(10000,99999) + "@app.streamco.example");
					userDetails.put("password", "DEMO_PASSWORD_PLACEHOLDER");
					userDetails.put("name", preferredName.getText().toString());
					
					Log.i(LOG_TAG, "User Details: " + userDetails.optString("email"));
					
				} catch (JSONException e) {
				}
				
				(new Thread(new Runnable() {
					public void run() {
						userActivityManager.registerUser(userDetails);
					}
				})).start();

			} else {
				
				validator.notifyErrorMessage();
				
				//Resetting the state of the go button
				UiBroker.updateUI("go_demo", self.getText("label_demo"));
			}
			
		}

		
		/**
		 * Shows "..." on the tapped view, which must be a TextView, then calls target's declared
		 * no-argument method named callFunction by reflection. While UserActivityManager reports a
		 * request in flight the tap is only logged. Reflection failures, such as a missing method,
		 * are caught and logged.
		 */
		public OnClickListener executeCall(final String callFunction, final Object target) {

			return new View.OnClickListener() {
				public void onClick(View v) {

					((TextView) v).setText("...");

					try {

						if ( !userActivityManager.thereIsACurrentRequest() ) {

							//Reset navigation action bar
							initializeActionBar();
							
							Class<? extends Object> cl = target.getClass();
							Method caller = cl.getDeclaredMethod(callFunction);

							caller.invoke(target);

						} else {
							Log.i(LOG_TAG, "There is an existing request");
						}
						
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error on executing call", e);
					}
					
				}
			};

		};	
			
		/**
		 * Aborts any in-flight go-button request and labels the button "Cancelling...", then
		 * animates out the screen stored as the current view and clears that name.
		 */
		public OnClickListener closeCurrentView(final String targetButton) {
			
			return new View.OnClickListener() {
				public void onClick(View v) {
					
					//Close current screen

					//In case user presses GO BUTTON first
					if (userActivityManager.thereIsACurrentRequest()) {
						userActivityManager.abortRequest();
						UiBroker.updateUI(targetButton, "Cancelling...");
					}

					// Animate the current screen out and go back to previous screen
					UiBroker.animateView(false, getCurrentView());  

					setCurrentView("");
					
				}
			};
		}
		
			
		/**
		 * Clears the aborted state left by an earlier close and records the screen as current. It
		 * restores the go button's label from the string resource named buttonLabel and empties
		 * text fields before animating the screen in.
		 */
		public OnClickListener openTargetLandingView(final String screen, final String goButton, final String buttonLabel) {
			
			return new View.OnClickListener() {
				public void onClick(View v) {

					// Only the remind-me screen hides its additionalInstructions view each time it
					// opens.
					if ( screen.equals("remindMeScreen") ) {
						UiBroker.toggleView(false, "additionalInstructions");
					}

					userActivityManager.requestNotAborted();

					setCurrentView(screen);

					String originalLabel = getString( getResourceByName(buttonLabel, "string") );
					UiBroker.resetAllTextFields();
					UiBroker.updateUI(goButton, originalLabel); // Resets the text on the original button on the launcher page

					// Animate the target screen into view
					UiBroker.animateView(true, screen);
				}
			};
		}
		
		
		/**
		 * Calls the page's openPanel with the panel name inside single quotes, so a name must not
		 * contain a quote; the "static" panel opens without moving the highlight.
		 */
		public OnClickListener onClickOnActionBarIcon(final String panelToOpen, final Map<String, String> buttons) {
		
			return new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					//Call javascript function
					WebViewHandler handler = WebViewHandlerFactory.getHandler("appWebView");
					handler.callJS("openPanel('"+ panelToOpen +"')");
					
					if ( !panelToOpen.equals("static") ) {
						setSelectedItemOnActionBar(view, buttons);
					}
				}
			};
		}
		
		/**
		 * The selected icon gets a top-border drawable and full opacity; every other icon gets
		 * opaque 0xFF282828 at 20% opacity.
		 */
		public void setSelectedItemOnActionBar(View selected, final Map<String, String> buttons) {
			
			View view;
			
			//Highlight the selected item and dim the others
			for (String id : buttons.keySet()) {
				
				view = getViewById(id);
				
				//Selected item
				if (view.equals(selected)) {
					
					// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices
					// get the solid 0xFF101010 color instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			            view.setBackground( getDrawableById("action_bar_border_top")  );
			        } else {
			            view.setBackgroundColor(0xFF101010);
			        }

			        view.setAlpha(1.0f);
					
				} else {
					view.setBackgroundColor(0xFF282828);
					view.setAlpha(0.20f);
				}
			}
		}
	}

	
	public class AppHelper {
		
		/**
		 * Returns a uniform int from aStart to aEnd inclusive. For 1 and 6 the range is 6, so a
		 * nextDouble of 0.99 gives fraction 5 and result 6. It throws IllegalArgumentException
		 * when aStart exceeds aEnd, and each call creates a new Random.
		 */
		public int randomizedFromRange(final int aStart, final int aEnd) {
			
			Random aRandom = new Random();
	    
			if ( aStart > aEnd ) {
				throw new IllegalArgumentException("Start cannot exceed End.");
			}
	    
			//get the range, casting to long to avoid overflow problems
			long range = (long)aEnd - (long)aStart + 1;
			
			// compute a fraction of the range, 0 <= frac < range
			long fraction = (long)(range * aRandom.nextDouble());
			int randomNumber =  (int)(fraction + aStart);    
			
			return randomNumber;
		}
	
	    /**
	     * Reads assets/drawable/<fileName>, decodes it and wraps it with the app's resources; a
	     * missing asset throws IOException to the caller.
	     */
	    public Drawable getAssetImage(final String fileName) throws IOException {
	    	
	    	Context context = getApplicationContext();
	    	AssetManager assets = context.getAssets();
	    	
	        InputStream buffer = new BufferedInputStream(assets.open("drawable/" + fileName));
	        Bitmap bitmap = BitmapFactory.decodeStream(buffer);
	        buffer.close();

	        return new BitmapDrawable(context.getResources(), bitmap);
	    }
	}

}
