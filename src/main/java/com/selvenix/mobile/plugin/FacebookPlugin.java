/*
 * Connects JavaScript calls from a Cordova web view to the Facebook Android SDK for login,
 * timeline posting, post deletion, friend search and invites. execute maps each action name to a
 * handler that runs on the Cordova thread pool. The handler stores its CallbackContext in that
 * action's field and opens a new active Session with a status callback object that carries the
 * JavaScript arguments. When the session reports an opened state, getUser loads the current user
 * and picks the follow-up step from the callback's runtime class. Share and remove first ask for
 * publish permission and wait on a second status callback. Replies are JSON strings or plain
 * values sent through the stored contexts.
 */
package com.selvenix.mobile.plugin;

import android.os.Bundle;
import android.util.Log;

import com.selvenix.mobile.R;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.Callback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.facebook.widget.WebDialog.RequestsDialogBuilder;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPlugin extends CordovaPlugin {

	private static final String TAG = "FACEBOOK_PLUGIN";
	
	/**
	 * Action names are matched with equals, so the JavaScript side must pass them exactly, case
	 * included.
	 */
	private static final String FB_REGISTER = "FBRegister";
	private static final String FB_SHARE = "FBShare";
	private static final String FB_SHARE_REMOVE = "FBShareRemove";
	private static final String FB_GET_FRIENDS = "FBGetFriends";
	private static final String FB_INVITE_FRIENDS = "FBInviteFriends";

	/**
	 * These codes are sent as the error message itself: 2000 when no user comes back or the
	 * register JSON cannot be built, 2001 when a session state change carries an exception, and
	 * 2002 when the friends JSON cannot be built.
	 */
	private static final String CANNOT_RETRIEVE_USER_ERROR_CODE = "2000";
	private static final String FACEBOOK_SESSION_GENERIC_ERROR_CODE = "2001";
	private static final String CANNOT_RETRIEVE_FRIENDS_ERROR_CODE = "2002";
	
	
	/**
	 * Only the read permissions are asked for when the session opens; the publish permission is
	 * requested later and only on the share and remove paths.
	 */
	private static final List<String> READ_PERMISSIONS = Arrays.asList("user_birthday", "email");
	private static final List<String> WRITE_PERMISSIONS = Arrays.asList("publish_actions");
	
	/**
	 * Each action has one slot. A handler sets it before opening the session, and the asynchronous
	 * callbacks read it later, so a second call of the same action before the first replies sends
	 * both replies to the newer context.
	 */
	private CallbackContext registerCallback = null;
	private CallbackContext shareCallback = null;
	private CallbackContext shareRemoveCallback = null;
	private CallbackContext getFriendsCallback = null;
	private CallbackContext inviteFriendCallback = null;
	
	/**
	 * Returns true for any of the five known actions as soon as the work is queued, before any
	 * Facebook result exists; the real answer arrives later through callbackContext. args and
	 * callbackContext are final so the Runnables can capture them.
	 */
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		boolean result = true;
		
		Log.i(TAG,"call facebook plugin action name=" + action);
		
		//REGISTER
		if(action.equals(FB_REGISTER)){
			Log.i(TAG,"calling " + FB_REGISTER);
			
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
		    		FBRegister(callbackContext);
		    	}   
			});
		}
		
		//SHARE
		else if(action.equals(FB_SHARE)){
			Log.i(TAG,"calling " + FB_SHARE);
			
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
		    		FBShare(args, callbackContext);
		    	}   
			});
		}
		
		//SHARE REMOVE
		else if(action.equals(FB_SHARE_REMOVE)){
			Log.i(TAG,"calling " + FB_SHARE_REMOVE);
			
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
					FBShareRemove(args, callbackContext);
				}   
			});
		}

		//GET FRIENDS
		else if(action.equals(FB_GET_FRIENDS)){
			Log.i(TAG,"calling " + FB_GET_FRIENDS);
			
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
		    		FBGetFriends(args, callbackContext);
		    	}   
			});
		}
		
		//INVITE FRIENDS
		else if(action.equals(FB_INVITE_FRIENDS)){
			Log.i(TAG,"calling " + FB_INVITE_FRIENDS);
			
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
		    		FBInviteFriends(args, callbackContext);
		    	}   
			});
		}
		
		//NOT VALID
		else{
			// An unknown action returns false and callbackContext is never called.
			result = false;
		}
		
		return result;
	}

	/**
	 * REGISTER
	 */
	private void FBRegister(final CallbackContext callback){
		
		Log.i(TAG, "facebook register...");
		
		// Stored before the session is created because the status callback, and through it
		// getUser, reads this field when the login finishes.
		registerCallback = callback;
		
		//close previous session
		closeSession();		
		
		//create new session
		createSession(new RegisterSessionStatusCallback());
	}

	/**
	 * SHARE
	 */
	private void FBShare(final JSONArray args, final CallbackContext callback){
		
		Log.i(TAG, "facebook share...");
		
		shareCallback = callback;
		
		//create new session
		createSession(new ShareSessionStatusCallback(args));
	}

	/**
	 * SHARE REMOVE
	 */
	private void FBShareRemove(final JSONArray args, final CallbackContext callback){

		Log.i(TAG, "facebook share remove...");

		shareRemoveCallback = callback;

		//create new session
		createSession(new ShareRemoveSessionStatusCallback(args));
	}

	/**
	 * GET FRIENDS
	 */
	private void FBGetFriends(final JSONArray args, final CallbackContext callback){
		
		Log.i(TAG, "facebook get friends...");
		
		getFriendsCallback = callback;
		
		//create new session
		createSession(new GetFriendsSessionStatusCallback(args));
	}
	
	/**
	 * INVITE FRIEND
	 */
	private void FBInviteFriends(final JSONArray args, final CallbackContext callback){
		
		Log.i(TAG, "facebook invited friends...");
		
		inviteFriendCallback = callback;
		
		//create new session
		createSession(new InviteFriendSessionStatusCallback(args));
	}
	
	
	/**
	 * send callback success
	 * @param callback
	 * @param message
	 */
	private void sendCallbackSuccess(CallbackContext callback, String message){
		callback.success(message);
	}

	/**
	 * send callback error
	 * @param callback
	 * @param message
	 */
	private void sendCallbackError(CallbackContext callback, String message){
		if(message != null){
			callback.error(message);
		}else{
			callback.error("");
		}
	}
	
	/**
	 * manage facebook session
	 */
	private void createSession(final StatusCallback statusCallback){
		
		Log.i(TAG, "-------> CREATE SESSION");
		
		// The application id comes from the activity's manifest meta-data, read through the SDK
		// utility.
		String applicationId = Utility.getMetadataApplicationId(cordova.getActivity());
		Log.i(TAG, "application id=" + applicationId);
		
		//create a new session with the context and application id
		Log.i(TAG, "building session...");
		Session.setActiveSession(new Session.Builder(cordova.getActivity()).setApplicationId(applicationId).build());
				    
	    Session session = Session.getActiveSession();
	    
	    //if session is not open do the user login
	    if (!session.isOpened()){

	    	Log.i(TAG, "creating openRequest...");
	        //check Facebook sessions first using SSO
	        OpenRequest openRequest = new Session.OpenRequest(cordova.getActivity());
			
	        Log.i(TAG, "setting openRequest...");
	        if (openRequest != null) {
	            openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
	            openRequest.setPermissions(READ_PERMISSIONS);
	            // Tries single sign-on through the native app first and falls back to the web
	            // login dialog.
	            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
	            openRequest.setCallback(statusCallback);
	        }

	        Log.i(TAG, "opening session...");
	        session.openForRead(openRequest);
	    }
	}
	
	/**
	 * Sessions that are null or not open are left as they are.
	 */
	private void closeSession(){
		
		Log.i(TAG, "-------> CLOSE AND CLEAR SESSION");
		
		//close previous session
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()){
			Log.i(TAG, "closing previous session...");
			session.closeAndClearTokenInformation();
		}
	}
	
	/**
	 * get user and continue with the requested action
	 */
	private void getUser(final StatusCallback statusCallback){
		
		Request.executeMeRequestAsync(Session.getActiveSession(), new Request.GraphUserCallback() {
	        
			@Override
	        public void onCompleted(GraphUser user, Response response) {

	            if (user != null) {
	            	
	                Log.i(TAG,"User: " + user.toString());
	                Log.i(TAG,"Id: " + user.getId());
	                Log.i(TAG,"Username: " + user.getUsername());
	                Log.i(TAG,"FirstName: " + user.getFirstName());
	                Log.i(TAG,"MiddleName: " + user.getMiddleName());
	                Log.i(TAG,"LastName: " + user.getLastName());
	                Log.i(TAG,"Locale: " + user.getProperty("locale"));
	                Log.i(TAG,"Gender: " + user.getProperty("gender"));
	                Log.i(TAG,"Email: " + user.getProperty("email"));
	                Log.i(TAG,"Birthday: " + user.getBirthday());
	                if(user.getLocation() != null){
	                	Log.i(TAG,"CurrentLocation: " + user.getLocation().getProperty("name"));
	                }
	                Log.i(TAG,"PictureURL: http://graph.facebook.com/" + user.getId() + "/picture?type=large");  
	                
	                //REGISTER
	                if(statusCallback instanceof RegisterSessionStatusCallback){
	                	
	                	// Builds the register reply from the user, token and remaining token
	                	// lifetime; null means the session closed or the JSON failed.
	                	JSONObject registerResponse = getRegisterResponse(user);
	                	if(registerResponse != null){
	                		sendCallbackSuccess(registerCallback, registerResponse.toString());
	                	}
	                	//error during JSONObject creation
	                	else{
	                		sendCallbackError(registerCallback, CANNOT_RETRIEVE_USER_ERROR_CODE);
	                	}
	                }
	                
	              //SHARE
	                if(statusCallback instanceof ShareSessionStatusCallback){
	                	
	                	publishStory((ShareSessionStatusCallback) statusCallback, user);
	                }

					//SHARE REMOVE
					if(statusCallback instanceof ShareRemoveSessionStatusCallback){

						removeStory((ShareRemoveSessionStatusCallback) statusCallback);
					}
	                
	                //GET FRIENDS
	                if(statusCallback instanceof GetFriendsSessionStatusCallback){
	                	
	                	// The user id is passed on only so it can be echoed in the friends reply's
	                	// authResponse.
	                	getFriends((GetFriendsSessionStatusCallback) statusCallback, user.getId());
	                }    
	                
	                //INVITE FRIENDS
	                if(statusCallback instanceof InviteFriendSessionStatusCallback){
	                	
	                	inviteFriend((InviteFriendSessionStatusCallback) statusCallback);
	                }           
	            }
	            //USER IS NULL
	            else{
	            	Log.i(TAG, "User is null!");
	            	
	            	if(statusCallback instanceof RegisterSessionStatusCallback){
                		sendCallbackError(registerCallback, CANNOT_RETRIEVE_USER_ERROR_CODE);
                	}
	            	if(statusCallback instanceof ShareSessionStatusCallback){
                		sendCallbackError(shareCallback, CANNOT_RETRIEVE_USER_ERROR_CODE);
	            	}

					if(statusCallback instanceof ShareRemoveSessionStatusCallback){
						sendCallbackError(shareRemoveCallback, CANNOT_RETRIEVE_USER_ERROR_CODE);
					}

	            	if(statusCallback instanceof GetFriendsSessionStatusCallback){
                		sendCallbackError(getFriendsCallback, CANNOT_RETRIEVE_USER_ERROR_CODE);
	            	}
	            	if(statusCallback instanceof InviteFriendSessionStatusCallback){
                		sendCallbackError(inviteFriendCallback, CANNOT_RETRIEVE_USER_ERROR_CODE);
	            	}
	            }
	        }
	    });
	}
	
	/**
	 * SHARE: publish timeline story 
	 * @param statusCallback
	 * @param user
	 */
	private void publishStory(ShareSessionStatusCallback statusCallback, GraphUser user) {
		Log.i(TAG,"publishing timeline story: userId=" + user.getId());
		
	    try {
	    	JSONArray args = statusCallback.getArgs();
	    	if(args != null){
	    	
		    	String url = args.getString(0);
		    	boolean emulationEnabled = Boolean.parseBoolean(args.getString(1));
		    	
		    	// The Graph path for the POST comes from a string resource, so the action endpoint
		    	// is set per build, not per call.
		    	String shareActionUrl = cordova.getActivity().getString(R.string.app_shareActionUrl);
		    	
		    	Log.i(TAG,"url: " + url);
		    	Log.i(TAG,"emulationEnabled: " + emulationEnabled);
		    	Log.i(TAG,"shareActionUrl: " + shareActionUrl);
		    	
		    	//EMULATION: the operation will be completed with success
	    		if(emulationEnabled){
	    	    	
	    			// In emulation mode no request is sent and the current time in milliseconds
	    			// stands in as the postId in the reply.
	    			Date date = new Date();
	    			
	    			//return userId/accessToken and postId
	    			sendCallbackSuccess(shareCallback,getShareResponse(user,date.getTime()+"").toString());
	    		}else{
			    	
			    	//session is already open: reauthorize for publish
	    			Log.i(TAG, "session is already opened for userId=" + user.getId() + ": reauthoarize for publish...");
			    	//create reauthorization request for publish
					Session.getActiveSession().removeCallback(statusCallback);
					
					NewPermissionsRequest publishPermissionRequest = 
							new Session.NewPermissionsRequest(cordova.getActivity(), 
									WRITE_PERMISSIONS);
					publishPermissionRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
					publishPermissionRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
					Session.getActiveSession().requestNewPublishPermissions(publishPermissionRequest);
					// This callback handles the state changes caused by the permission request;
					// its exception branch returns early so nothing is posted after a failed
					// grant.
					Session.getActiveSession().addCallback(new StatusCallback() {
						
						@Override
						public void call(Session session, SessionState state,
								Exception exception) {
							
							Log.i(TAG, "!!!!!!-->publish reauthorizing: session changed state, state=" + state.name());
							
							//error during login
							if(exception != null){
								Log.i(TAG, "Exception: " + exception.getMessage());
								sendCallbackError(shareCallback, FACEBOOK_SESSION_GENERIC_ERROR_CODE);
								
								return;
							}

							//if session is open, publish timeline story once
							if (state.isOpened()) {
								// Removes itself on the first opened state, so later state changes
								// of the session cannot post the story a second time.
								session.removeCallback(this);
								
								Bundle params = new Bundle();
								
								// The JavaScript URL goes in the location parameter and the story
								// is marked as explicitly shared.
								params.putString("location", url);
								params.putString("fb:explicitly_shared", "true");
								Request request = new Request(session, shareActionUrl, params, HttpMethod.POST, new Callback() {
									
									@Override
									public void onCompleted(Response response) {
										
										// postId stays null when the body is missing or has no id,
										// which leads to the "cannot retrieve postId" error below
										// unless the response carries its own error.
										String postId = null;
										
										if(response != null && response.getGraphObject() != null){
											JSONObject responseJSON = response.getGraphObject().getInnerJSONObject();
											if(responseJSON != null){
												try {
													//get postId, id of published action
													postId = responseJSON.getString("id");
			
													Log.i(TAG, "postId=" + postId);
				
												} catch (JSONException e) {
													Log.e(TAG, "JSON error "+ e.getMessage());
													sendCallbackError(shareCallback, "error during sharing: error parsing response");
												}
											}
										}
										
										FacebookRequestError error = response.getError();
										
										//check error
										if (error != null) {
											sendCallbackError(shareCallback, "error during publishing: "+error.getErrorMessage());
										}else{
											if(postId != null){
												
												Log.i(TAG,"--> SUCCESS! userId=" + user.getId() + ", postId=" + postId);
												
												//return userId/accessToken and postId
												sendCallbackSuccess(shareCallback,getShareResponse(user,postId).toString());
											}
											//error during retrieving postId
											else{
												sendCallbackError(shareCallback, "error during publishing: cannot retrieve postId");
											}
										}
									}
								});
								
								//start publish
								RequestAsyncTask task = new RequestAsyncTask(request);
								task.execute();
							}
						}
					});
				}
	    	}
	    	else{
	    		sendCallbackError(shareCallback, "error parsing arguments");
	    	}
	    } catch (JSONException e) {
			Log.e(TAG, "error parsing args");
			e.printStackTrace();
			sendCallbackError(shareCallback, "error parsing arguments");
		}
	}

	/**
	 * SHARE REMOVE: remove timeline story
	 *
	 * @param statusCallback
	 */
	private void removeStory(ShareRemoveSessionStatusCallback statusCallback) {
		Log.i(TAG,"removing timeline stories");

		try {
			JSONArray args = statusCallback.getArgs();
			if(args != null){

				Log.i(TAG, "args: " + args.toString());

				JSONArray idArray = args.getJSONArray(0);
				boolean emulationEnabled = Boolean.parseBoolean(args.getString(1));

				Log.i(TAG,"postIds count: " + idArray.length());
				Log.i(TAG,"emulationEnabled: " + emulationEnabled);

				String[] postIds = new String[idArray.length()];
				for(int i=0; i < idArray.length(); i++){
					postIds[i] = idArray.getString(i);

					Log.i(TAG,i + ": postId=" + postIds[i]);
				}

				//EMULATION: the operation will be completed with success
				if(emulationEnabled){
					//return true
					sendCallbackSuccess(shareRemoveCallback,"true");
				}else{

					//session is already open: reauthorize for publish
					Log.i(TAG, "session is already opened, reauthoarize for publish...");
					//create reauthorization request for publish
					Session.getActiveSession().removeCallback(statusCallback);

					NewPermissionsRequest publishPermissionRequest =
							new Session.NewPermissionsRequest(cordova.getActivity(),
									WRITE_PERMISSIONS);
					publishPermissionRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
					publishPermissionRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
					Session.getActiveSession().requestNewPublishPermissions(publishPermissionRequest);
					Session.getActiveSession().addCallback(new StatusCallback() {

						@Override
						public void call(Session session, SessionState state,
										 Exception exception) {

							Log.i(TAG, "!!!!!!-->remove story reauthorizing: session changed state, state=" + state.name());

							//error during login
							if(exception != null){
								Log.i(TAG, "Exception: " + exception.getMessage());
								sendCallbackError(shareRemoveCallback, FACEBOOK_SESSION_GENERIC_ERROR_CODE);

								return;
							}

							//if session is open, remove timeline stories once
							if (state.isOpened()) {
								// Self-removal means the deletes are sent once, on the first
								// opened state after the permission request.
								session.removeCallback(this);

								Request request;
								RequestAsyncTask task;

								// One DELETE request per id, each in its own async task; they
								// start in array order but finish independently, and with an empty
								// array nothing is sent.
								for(int i=0; i < postIds.length; i++) {
									Log.i(TAG, "remove story with postId=" + postIds[i]);

									// A final copy of the loop counter, so each anonymous callback
									// logs its own id.
									final int index = i;

									request = new Request(session, postIds[i], null, HttpMethod.DELETE, new Callback() {

										@Override
										public void onCompleted(Response response) {

											Log.i(TAG, "remove story with postId=" + postIds[index] + " completed.");

											//check error
											if (response != null && response.getError() != null) {
												Log.e(TAG, "error removing story with postId=" + postIds[index] + ": " + response.getError().getErrorMessage());
											}
										}
									});

									//start remove
									task = new RequestAsyncTask(request);
									task.execute();
								}

								// "true" is sent once every delete has been started; it does not
								// wait for them, and their outcomes are only logged in the
								// callbacks above.
								sendCallbackSuccess(shareRemoveCallback, "true");
							}
						}
					});
				}
			}
			else{
				sendCallbackError(shareRemoveCallback, "error parsing arguments");
			}
		} catch (JSONException e) {
			Log.e(TAG, "error parsing args");
			e.printStackTrace();
			sendCallbackError(shareRemoveCallback, "error parsing arguments");
		}
	}

	/**
	 * GET FRIENDS: start process
	 */
	private void getFriends(GetFriendsSessionStatusCallback statusCallback, final String userId) {
		Log.i(TAG, "get friends");
		
		try {
			JSONArray args = statusCallback.getArgs();
			if(args != null){
				
				Log.i(TAG, "args: " + args.toString());
				
				final String key = args.getString(0);
		    	
		    	Log.i(TAG,"key: " + key);
		    	
		    	// The key is escaped because it is placed inside single-quoted string literals in
		    	// the query.
		    	final String fqlKey = escapeFqlString(key);
		    	
		    	String fqlQuery = "select  uid, username, first_name, middle_name, last_name, sex from user where uid in " +
						"(SELECT uid2 FROM friend WHERE uid1 = me()) and " +
						"(strpos(lower(name),'"+fqlKey+"')>=0 OR strpos(name,'"+fqlKey+"')>=0) " +
						"limit 200";
				Bundle params = new Bundle();
		    	params.putString("q", fqlQuery);
		    	
		    	Request myFriendsRequest = new Request(
		    			Session.getActiveSession(), 
		                "/fql",                    
		                params, 
		                HttpMethod.GET,
		             
		                new Request.Callback() {
		                    
		                    public void onCompleted(Response response) {
		                    	
		                    	Log.i(TAG, "Result: " + response.toString());
		                        
		                        if (response.getError() != null) {
		                        	sendCallbackError(getFriendsCallback, "error retrieving friends: " + response.getError().getErrorMessage());
		                        }
		                        else{
		                        	try{
		                        		GraphObject graphObject = response.getGraphObject();
		                        		// No graph object means a success reply whose message is
		                        		// null, not an error.
		                        		if ( graphObject == null ){
		                        			//return null to javascript
		                        			sendCallbackSuccess(getFriendsCallback, null);
		                        		}
		                        		else {
		                        			JSONObject responseJSON = graphObject.getInnerJSONObject();
		                        			Log.d("data", responseJSON.toString(0));
		                        			// The rows are under "data"; if that key is missing,
		                        			// JSONException leads to the "error retrieving
		                        			// friends" reply.
		                        			JSONArray friendsList = responseJSON.getJSONArray("data");
								        
									        //call plugin method to create result json
									        JSONObject myFriendsList = getFriendsResponse(userId,friendsList);
									        
									        //callback construction
									        if(myFriendsList != null){
									        	sendCallbackSuccess(getFriendsCallback, myFriendsList.toString());
									        }
									        //check error during creation
									        else{
									        	sendCallbackError(getFriendsCallback, CANNOT_RETRIEVE_FRIENDS_ERROR_CODE);
									        }
								        }      
								    } catch (JSONException e) {
								    	e.printStackTrace();
								    	sendCallbackError(getFriendsCallback, "error retrieving friends: " + e.getMessage());
								    } 
		                        }
		                    }
		                }); 
		        RequestAsyncTask task = new RequestAsyncTask(myFriendsRequest);
		        task.execute();
			}
	    	else{
	    		sendCallbackError(getFriendsCallback, "error parsing arguments");
	    	}
	    } catch (JSONException e) {
			Log.e(TAG, "error parsing args");
			e.printStackTrace();
			sendCallbackError(getFriendsCallback, "error parsing arguments");
		}
	}
	
	/**
	 * escape a value for use inside a single-quoted FQL string literal
	 */
	private static String escapeFqlString(String value){
		if(value == null){
			return "";
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}
	
	/**
	 * INVITE FRIENDS: start process
	 */
	private void inviteFriend(InviteFriendSessionStatusCallback statusCallback) {
		try {
	    	JSONArray args = statusCallback.getArgs();
	    	if(args != null){
		    	
	    		String title = args.getString(0);
	        	String message = args.getString(1);
	        	final String invitedUserId = args.getString(2);        	
		    	final boolean emulationEnabled = Boolean.parseBoolean(args.getString(3));
		    	
		    	Log.i(TAG,"title: " + title);
		    	Log.i(TAG,"message: " + message);
		    	Log.i(TAG,"invitedUserId: " + invitedUserId);
		    	Log.i(TAG,"emulationEnabled: " + emulationEnabled);
		    	
		    	//EMULATION: the operation will be completed with success
	    		if(emulationEnabled){
	    			Date date = new Date();
	    			sendCallbackSuccess(inviteFriendCallback, date.getTime()+"");
	    		}
	    		//NORMAL EXECUTION
	    		else{
			    	RequestsDialogBuilder requestsDialogBuilder = new WebDialog.RequestsDialogBuilder(cordova.getActivity(),
			                Session.getActiveSession());
			        requestsDialogBuilder.setTitle(title);
			        requestsDialogBuilder.setMessage(message);
					requestsDialogBuilder.setTo(invitedUserId);
					
					//call handler on invite complete
					requestsDialogBuilder.setOnCompleteListener(new OnCompleteListener() {
						public void onComplete(Bundle values, FacebookException error) {
		
							// When the request completes, call the appropriate
							// callback method
							if (error != null) {
								// The user closing the dialog is reported as a success with a null
								// message, so JavaScript can tell cancellation apart from a
								// failure.
								if(error instanceof FacebookOperationCanceledException){
									//return null to javascript
									sendCallbackSuccess(inviteFriendCallback, null);
								}else{
									sendCallbackError(inviteFriendCallback, "error inviting friends: " + error.getMessage());
								}
							} else {
		
								// The request id comes from the "request" entry of the result
								// bundle; Bundle.getString gives null if it is absent.
								final String requestId = values.getString("request");
					        	Log.i(TAG, "requestId: " + requestId);
		
							
					        	//return requestId
								sendCallbackSuccess(inviteFriendCallback, requestId);
							}
						}
					});
					
					WebDialog requestsDialog = requestsDialogBuilder.build();
					requestsDialog.show(); 
	    		}
	    	}
	    	else{
	    		sendCallbackError(inviteFriendCallback, "error parsing arguments");
	    	}
	    } catch (JSONException e) {
			Log.e(TAG, "error parsing args");
			e.printStackTrace();
			sendCallbackError(inviteFriendCallback, "error parsing arguments");
		}
	}

	
	/**
	 * GET FRIENDS: processing result
	 */
	private JSONObject getFriendsResponse(String userId, JSONArray friendsList){
		
		JSONObject jsonResult = null;
		
		//check params
		if(friendsList == null){
			return jsonResult;
		}
		
		//check active session
		if(Session.getActiveSession() == null || !Session.getActiveSession().isOpened()){
			return jsonResult;
		}
			
		try{

			//calculate expires in
			long expiresIn = 0;
			long systemCalendarTimeInMillis = System.currentTimeMillis();
			long sessionCalendarTimeInMillis = Session.getActiveSession().getExpirationDate().getTime();

			if((sessionCalendarTimeInMillis - systemCalendarTimeInMillis) > 0){
				expiresIn = sessionCalendarTimeInMillis - systemCalendarTimeInMillis;
			}
			
			//get json
		    String friendsListJSON = "{\"status\": \"connected\","+
		    				     "\"authResponse\": {\"userId\": \""+userId+"\","+
		    				     "\"accessToken\": \""+Session.getActiveSession().getAccessToken()+"\","+
		    				     "\"expiresIn\": \""+expiresIn+"\","+
		    				     "\"session_key\": true}, " +
		    				     "\"friendsList\": [";
		    
		    for (int i = 0; i < friendsList.length(); i++) {
		    	JSONObject userInfo = friendsList.getJSONObject(i);
		    	
		    	//get user info
		    	friendsListJSON = friendsListJSON+"{\"id\": \""+userInfo.getString("uid")+"\","+
		    			   "\"username\": "+JSONObject.quote(userInfo.getString("username"))+","+
		   			   "\"firstname\": "+JSONObject.quote(userInfo.getString("first_name"))+","+
		   			   "\"middlename\": "+JSONObject.quote(userInfo.getString("middle_name"))+","+
		   			   "\"lastname\": "+JSONObject.quote(userInfo.getString("last_name"))+","+
		   			   "\"gender\": "+JSONObject.quote(userInfo.getString("sex"))+","+
		   			   "\"pictureUrl\": "+JSONObject.quote("http://graph.facebook.com/" + userInfo.getString("username") + "/picture?width=100&height=100")+"}";
		    	
		    	//append comma if not last item
		    	if(i < friendsList.length()-1){
		    		friendsListJSON = friendsListJSON+", ";
		    	}
		    }

		    //close list/object
		    friendsListJSON = friendsListJSON+"]}";
		    
		    // Parsing the assembled text checks it; a parse failure leaves jsonResult null.
		    jsonResult = new JSONObject(friendsListJSON);
		}
		//something occurs during JSON object creation
		catch(JSONException ex){
			Log.e(TAG, "JSONException: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		return jsonResult;
	}

	/**
	 * SHARE: processing result
	 */
	private JSONObject getShareResponse(GraphUser currentUser, String postId){
		
		JSONObject jsonResult = null;
		
		//check params
		if(currentUser == null){
			return jsonResult;
		}
		
		//check active session
		if(Session.getActiveSession() == null || !Session.getActiveSession().isOpened()){
			return jsonResult;
		}
		
		//calculate expires in
		long expiresIn = 0;
		long systemCalendarTimeInMillis = System.currentTimeMillis();
		long sessionCalendarTimeInMillis = Session.getActiveSession().getExpirationDate().getTime();
			
		if((sessionCalendarTimeInMillis - systemCalendarTimeInMillis) > 0){
			expiresIn = sessionCalendarTimeInMillis - systemCalendarTimeInMillis;
		}
		
		String shareResponseJSON = "{\"status\": \"connected\","+
				     "\"authResponse\": {\"userId\": \""+currentUser.getId()+"\","+
				     "\"accessToken\": \""+Session.getActiveSession().getAccessToken()+"\","+
				     "\"expiresIn\": \""+expiresIn+"\","+
				     "\"session_key\": true}, " +
				     "\"userId\": \""+currentUser.getId()+"\","+
				     "\"postId\": \""+postId+"\"}";
	    
		try{
			jsonResult = new JSONObject(shareResponseJSON);
		}
		//something occurs during JSON object creation
		catch(JSONException ex){
			Log.e(TAG, "JSONException: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		return jsonResult;
	}
	
	/**
	 * REGISTER: processing result
	 */
	private JSONObject getRegisterResponse(GraphUser currentUser){
		
		JSONObject jsonResult = null;
		
		//check params
		if(currentUser == null){
			return jsonResult;
		}
		
		//check active session
		if(Session.getActiveSession() == null || !Session.getActiveSession().isOpened()){
			return jsonResult;
		}
		
		//calculate expires in
		long expiresIn = 0;
		long systemCalendarTimeInMillis = System.currentTimeMillis();
		long sessionCalendarTimeInMillis = Session.getActiveSession().getExpirationDate().getTime();
			
		if((sessionCalendarTimeInMillis - systemCalendarTimeInMillis) > 0){
			expiresIn = sessionCalendarTimeInMillis - systemCalendarTimeInMillis;
		}
		
		String registerResponseJSON = "{\"status\": \"connected\","+
				     "\"authResponse\": {\"userId\": \""+currentUser.getId()+"\","+
				     "\"accessToken\": \""+Session.getActiveSession().getAccessToken()+"\","+
				     "\"expiresIn\": \""+expiresIn+"\","+
				     "\"session_key\": true"+"}, "+
				     "\"user\": {"+
				     "\"id\": \""+currentUser.getId()+"\","+
				     "\"username\": "+JSONObject.quote(String.valueOf(currentUser.getUsername()))+","+
				     "\"firstname\": "+JSONObject.quote(String.valueOf(currentUser.getFirstName()))+","+
				     "\"middlename\": "+JSONObject.quote(String.valueOf(currentUser.getMiddleName()))+","+
				     "\"lastname\": "+JSONObject.quote(String.valueOf(currentUser.getLastName()))+","+
				     "\"locale\": "+JSONObject.quote(String.valueOf(currentUser.getProperty("locale")))+","+
				     "\"gender\": "+JSONObject.quote(String.valueOf(currentUser.getProperty("gender")))+","+
				     "\"email\": "+JSONObject.quote(String.valueOf(currentUser.getProperty("email")))+","+
				     "\"pictureUrl\": \""+"http://graph.facebook.com/" + currentUser.getId() + "/picture?type=large"+"\","+
				     "\"birthday\": "+JSONObject.quote((currentUser.getBirthday() != null)?currentUser.getBirthday():"")+"}"+
				     "}";
	    
		try{
			jsonResult = new JSONObject(registerResponseJSON);
		}
		//something occurs during JSON object creation
		catch(JSONException ex){
			Log.e(TAG, "JSONException: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		return jsonResult;
	}
	
	
	/**
	 * Reports code 2001 on any state change with an exception and calls getUser on any opened
	 * state; other states, such as opening, send nothing. The instance is passed to getUser so its
	 * class selects the register branch.
	 */
	private class RegisterSessionStatusCallback implements StatusCallback {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			Log.i(TAG, "------------------>register session changed state: state=" + state.name());
			
			//error during login
			if(exception != null){
				Log.i(TAG, "Exception: " + exception.getMessage());
				
				sendCallbackError(registerCallback, FACEBOOK_SESSION_GENERIC_ERROR_CODE);
			}
			//get user and send the register response
			else{
				if (state.isOpened()) {
					getUser(this);
				}
			}
		}
	}
	
	/**
	 * Keeps the JavaScript args until getUser hands this object to getFriends.
	 */
	private class GetFriendsSessionStatusCallback implements StatusCallback {
		
		private JSONArray args = null;
		
		public GetFriendsSessionStatusCallback(JSONArray a){
			this.args = a;
		}
		
		public JSONArray getArgs(){
			return this.args;
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			Log.i(TAG, "------------------>get friends session changed state: state=" + state.name());
			
			//error during login
			if(exception != null){
				Log.i(TAG, "Exception: " + exception.getMessage());
				
				sendCallbackError(getFriendsCallback, FACEBOOK_SESSION_GENERIC_ERROR_CODE);
			}
			//get user and retrieve friends
			else{
				if (state.isOpened()) {
					// Passing this lets getUser pick the friends branch and getFriends read args.
					getUser(this);
				}
			}
		}
	}
	
	/**
	 * Keeps the JavaScript args until getUser hands this object to inviteFriend.
	 */
	private class InviteFriendSessionStatusCallback implements StatusCallback {
		
		private JSONArray args = null;
		
		public InviteFriendSessionStatusCallback(JSONArray a){
			this.args = a;
		}
		
		public JSONArray getArgs(){
			return this.args;
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			Log.i(TAG, "------------------>invite friends session changed state: state=" + state.name());
			
			//error during login
			if(exception != null){
				Log.i(TAG, "Exception: " + exception.getMessage());
				
				sendCallbackError(inviteFriendCallback, FACEBOOK_SESSION_GENERIC_ERROR_CODE);
			}
			//get user and invite friend
			else{
				if (state.isOpened()) {
					getUser(this);
				}
			}
		}
	}
	
	
	/**
	 * Keeps the JavaScript args for publishStory. publishStory takes this object off the session
	 * before asking for publish permission, so it does not react to that permission change.
	 */
	private class ShareSessionStatusCallback implements StatusCallback {
		
		private JSONArray args = null;
		
		public ShareSessionStatusCallback(JSONArray a){
			this.args = a;
		}
		
		public JSONArray getArgs(){
			return this.args;
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			
			Log.i(TAG, "------------------>share session changed state: state=" + state.name());
			
			//error during login
			if(exception != null){
				Log.i(TAG, "Exception: " + exception.getMessage());
				
				sendCallbackError(shareCallback, FACEBOOK_SESSION_GENERIC_ERROR_CODE);
			}
			//get user and call publishStory
			else{
				if (state.isOpened()) {
					getUser(this);
				}
			}
		}
	}

	/**
	 * Keeps the JavaScript args for removeStory, which also takes this object off the session
	 * before asking for publish permission.
	 */
	private class ShareRemoveSessionStatusCallback implements StatusCallback {

		private JSONArray args = null;

		public ShareRemoveSessionStatusCallback(JSONArray a){
			this.args = a;
		}

		public JSONArray getArgs(){
			return this.args;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {

			Log.i(TAG, "------------------>share remove session changed state: state=" + state.name());

			//error during login
			if(exception != null){
				Log.i(TAG, "Exception: " + exception.getMessage());

				sendCallbackError(shareRemoveCallback, FACEBOOK_SESSION_GENERIC_ERROR_CODE);
			}
			//get user and call removeStory
			else{
				if (state.isOpened()) {
					getUser(this);
				}
			}
		}
	}
}
