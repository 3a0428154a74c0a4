/*
 * Acts as the Android Telecom ConnectionService for self-managed VoIP calls. It builds a
 * CallConnection from each incoming or outgoing request's extras and stores it in the shared
 * static ConnectionList, keyed by call ID and caller number. onCreate starts the Linphone core if
 * needed, re-enables SIP registration and attaches a call-state listener. That listener
 * disconnects and destroys every Telecom connection once the core has no calls. onUnbind detaches
 * the listener, cancels pending logs and clears the static instance, which is otherwise set only
 * when a connection is created.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import app.core.CoreManager;

import java.util.Date;

import app.call.CallConnection;
import app.call.ConnectionList;

import app.util.AppLog;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;

public class MyConnectionService extends ConnectionService {

    /**
     * Static, so the list outlives any one service object; other code reaches it through
     * getFirstConnection, getConnection and hasConnections.
     */
    public static final ConnectionList connections = ConnectionList.getInstance();
    /**
     * Set to the current service whenever a connection is created and reset to null in onUnbind,
     * so getInstance returns null before the first call and after unbinding.
     */
    private static MyConnectionService instance ;
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the service; it
     * only schedules and cancels connectionLogger.
     */
    private final Handler handler = new Handler();
    // Logs the current number of telephony connections
    private final Runnable connectionLogger = new Runnable() {
        @Override
        public void run() {
            Date currentTime = new Date();
            // getAllConnections is Telecom's own set of connections created by this service, which
            // can differ in size from the static ConnectionList.
            AppLog.debug("MyConnectionService","At " + currentTime + " there are " + getAllConnections().size() + " telephony connections");
        }
    };

    private final CoreListenerStub callStateListener = new CoreListenerStub() {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // Guards against a callback with no core, since the call count below would need it.
            if(core == null ) {
                return;
            }
            if (core.getCalls().length == 0) {
                AppLog.debug("MyConnectionService","No calls detected in call handler. Number of connections is " + getAllConnections().size());
                destroyConnections();
                // Stop the pending connection log
                handler.removeCallbacksAndMessages(null);
            } else {
                // Log the connection count after 10 seconds while calls are in progress
                AppLog.debug("MyConnectionService","Number of calls detected in call handler is " + core.getCalls().length + ", starting repeating log");
                handler.postDelayed(connectionLogger, 10000L);
            }
        }
    };

    /**
     * Walks only Telecom's connection set; entries stored in the static connections list are not
     * removed here.
     */
    private void destroyConnections(){
        AppLog.log("MyConnectionService" + "destroyConnections() size = " + getAllConnections().size());
        for(Connection connection : getAllConnections()){
            if(connection != null){
                AppLog.debug("MyConnectionService"+"destroyConnections", "Destroying connection: " + connection.getAddress());
                // The disconnect cause is set before destroy so Telecom records the call as ended
                // locally before the connection is released.
                connection.setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                connection.destroy();
            }
        }
    }

  public static CallConnection getFirstConnection() {
      return connections.getFirstConnection();
  }

  /**
   * The lookup needs the same call ID and caller number pair used in addConnection, so both values
   * must match what the setup methods stored.
   */
  public static CallConnection getConnection( String callId, String callerNumber) {
      return connections.findConnection( callId,  callerNumber);
  }

    public static MyConnectionService getInstance(){
        return instance;
    }

    public static boolean hasConnections() {
        ConnectionList myConnectionList = connections;
        // A null list counts as having no connections.
        return myConnectionList != null && myConnectionList.getCount() > 0;
    }

    /**
     * Builds a log string only. With a null handle and a null request the result is "Handle -
     * nullnull", because no separator is added between the two parts.
     */
    private static String describeRequest(PhoneAccountHandle phoneAccountHandle, ConnectionRequest request) {
        String description = "Handle - ";
        description += phoneAccountHandle == null ? "null" : phoneAccountHandle.toString();
        description += request != null ? "Request: " + request.toString() : "null";
        return description;
    }

    /**
     * Must run before any call state can be observed, which is why onCreate calls it. The core is
     * created only when getCore reports none.
     */
    private void initLinphoneCore() {
        if (CoreManager.getCore() == null) {
            AppLog.debug("MyConnectionService","Creating LinphoneManager");
            CoreManager.createAndStart(this, true);
        } else {
            AppLog.debug("MyConnectionService","LinphoneManager.createAndStart lc != null ");
        }

        Core lc = CoreManager.getCore();
        // If the core still does not exist after the start attempt, the method returns early, so
        // no registration refresh happens and no call-state listener is attached.
        if(lc == null) {
            AppLog.debug("MyConnectionService","LinphoneManager still null");
            return;
        } else {
            AppLog.debug("MyConnectionService","LinphoneManager.createAndStart lc != null  2 ");
        }
        final ProxyConfig proxyConfig = lc.getDefaultProxyConfig();
        AppLog.debug("MyConnectionService","post proxyConfig");
        if(proxyConfig != null) {
            AppLog.debug("MyConnectionService","proxyConfig != null");
            // Proxy settings are changed between edit and done; refreshRegister then sends a new
            // registration right away instead of waiting for the next refresh.
            proxyConfig.edit();
            AppLog.debug("MyConnectionService","edit");
            proxyConfig.enableRegister(true);
            AppLog.debug("MyConnectionService","enableRegister NOW true");
            proxyConfig.done();
            proxyConfig.refreshRegister();
            AppLog.debug("MyConnectionService","done");
        }
        // Add a call state listener to detect when there are no calls in progress

        if (CoreManager.getCore() != null) {
            // The same listener object is removed in onUnbind, so it must stay the field instance
            // rather than a new stub.
            CoreManager.getCoreInstance().addListener(callStateListener);
            AppLog.debug("MyConnectionService","Call state listener added to core");
        } else {
            AppLog.error("MyConnectionService","Cannot add call state listener to core");
        }
    }

    private Connection setUpIncomingConnection (ConnectionRequest request) {
        AppLog.debug("MyConnectionService", "setUpIncomingConnection ");
        ConnectionList myConnectionList  = connections;
        AppLog.debug("MyConnectionService", "Incoming myConnectionList is now " + myConnectionList.getCount());
        instance = this;

        // Incoming requests carry the app's values nested under EXTRA_INCOMING_CALL_EXTRAS. If
        // that bundle is absent, getParcelable returns null and the next getString throws a
        // NullPointerException.
        Bundle extras =request.getExtras().getParcelable(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        String callerNumber = extras.getString("EXTRA_CALLER_NUMBER");
        String callIdExtra = extras.getString("EXTRAS_CALL_ID");
        String callerNameExtra = extras.getString("EXTRA_CALLER_NAME");

        AppLog.debug("MyConnectionService", "onCreateIncomingConnection, Display name: " + callerNameExtra + ", Call ID: " + extras.getString("EXTRAS_CALL_ID"));
        AppLog.debug("MyConnectionService", "onCreateIncomingConnection pre new MyConnection"  +" callId= " + callIdExtra);
        // The constructor receives the push caller name, while the Telecom display name set below
        // uses EXTRA_CALLER_NAME; the two keys can hold different values.
        CallConnection connection = new CallConnection(getApplicationContext(),callerNumber,extras.getString("EXTRAS_PUSH_CALLERNAME"),callIdExtra);
        AppLog.debug("MyConnectionService", "onCreateIncomingConnection connection created");
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        AppLog.debug("MyConnectionService", "onCreateIncomingConnection setAddress");
        // The display name comes from the nested bundle read above, where the push code puts it.
        connection.setCallerDisplayName(callerNameExtra, TelecomManager.PRESENTATION_ALLOWED);
        AppLog.debug("MyConnectionService", "onCreateIncomingConnection setCallerDisplayName");
        // Self-managed means the app supplies its own call UI and Telecom does not show the system
        // dialer for this connection.
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        AppLog.debug("MyConnectionService", "onCreateIncomingConnection setConnectionProperties");
        connection.setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE);
        AppLog.debug("MyConnectionService", "onCreateIncomingConnection setConnectionCapabilities");
        connection.setVideoState(request.getVideoState());
        AppLog.debug("MyConnectionService", "onCreateIncomingConnection setVideoState");
        connection.setAudioModeIsVoip(true);
        AppLog.debug("MyConnectionService", "onCreateIncomingConnection setAudioModeIsVoip(true) ");
        // Marks the connection initialized and then ringing, the state Telecom expects for a new
        // incoming call awaiting answer.
        connection.setInitialized();
        connection.setRinging();
        AppLog.debug("MyConnectionService", "Incoming connection initialized .setRinging");
        AppLog.debug("MyConnectionService", "Incoming connection initialized, adding to queue");

        AppLog.debug("MyConnectionService", "Incoming connection adding as callIdKey " + callIdExtra);
        AppLog.debug("MyConnectionService", "Incoming connection adding as callerNumber " + callerNumber);

        // Stored under the call ID and caller number pair; a null call ID or number is passed
        // through as is.
        connections.addConnection(callIdExtra, callerNumber,connection);
        AppLog.debug("MyConnectionService", "Incoming connection initialized, adding to queue");
        AppLog.debug("MyConnectionService", "Incoming myConnectionList is now " + myConnectionList.getCount());

        AppLog.debug("MyConnectionService", "Incoming connection added to queue");

        // Read the connection back from the list to verify it was stored
        if (myConnectionList.findConnection(callIdExtra, callerNumber) != null){
            AppLog.debug("MyConnectionService", "Completed read back from myConnectionList test, not NULL");
        }else{
            AppLog.debug("MyConnectionService", "Completed read back from myConnectionList test,  NULL");
        }

        AppLog.debug("MyConnectionService", "Completed read back from myConnectionList");
        return connection;
    }

    private Connection setUpOutgoingConnection (ConnectionRequest request) {
        instance  = this;

        // Unlike the incoming path, outgoing values are read directly from the request extras with
        // no nested bundle.
        Bundle extras = request.getExtras();
        String callerNumber = extras.getString("EXTRA_CALLER_NUMBER");
        String callIdExtra = extras.getString("EXTRAS_CALL_ID");


        AppLog.debug("MyConnectionService", "onCreateOutgoingConnection full extras: " + extras.toString()  + ", address " + request.getAddress());

        CallConnection connection = new CallConnection(getApplicationContext(),callerNumber,extras.getString("EXTRAS_PUSH_CALLERNAME"),callIdExtra);
        connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setCallerDisplayName(request.getExtras().getString("EXTRA_CALLER_NAME"), TelecomManager.PRESENTATION_ALLOWED);
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        connection.setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE);
        connection.setVideoState(request.getVideoState());
        connection.setAudioModeIsVoip(true);
        // setCallerNumberVerificationStatus exists only from API 30, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            AppLog.debug("MyConnectionService", "Setting outgoing connection verification status to passed");
            connection.setCallerNumberVerificationStatus(Connection.VERIFICATION_STATUS_PASSED);
        }
        connection.setInitialized();
        // Dialing is the Telecom state for an outgoing call that has not yet been answered.
        connection.setDialing();
        AppLog.debug("MyConnectionService", "Outgoing connection initialized, adding to queue");
        ConnectionList connectionList  = connections;
        connectionList.addConnection( callIdExtra, callerNumber, connection );
        // Returns whatever the list holds for the pair rather than the local object; if the lookup
        // misses, null is returned to Telecom.
        return  connectionList.findConnection(callIdExtra,callerNumber);

    }


    @Override
    public void onConnectionServiceFocusGained() {
        AppLog.debug("MyConnectionService", "onConnectionServiceFocusGained");

    }

    @Override
    public void onConnectionServiceFocusLost() {
        AppLog.debug("MyConnectionService", "onConnectionServiceFocusLost");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Core setup happens once per service creation, before Telecom delivers any connection
        // request.
        initLinphoneCore();
    }


    @SuppressLint("MissingPermission")
    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle phoneAccountHandle, ConnectionRequest request) {
        AppLog.debug("MyConnectionService", "onCreateIncomingConnection" );
        return setUpIncomingConnection(request);
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle phoneAccountHandle, ConnectionRequest request) {
        // Logs the failed handle and request with describeRequest's null-tolerant formatting.
        AppLog.debug("MyConnectionService -- onCreateIncomingConnectionFailed", describeRequest( phoneAccountHandle, request));
        AppLog.log("destroyConnections() cause why not...");
        // Telecom connections are torn down only when the core has no calls, so a failed request
        // leaves a live call's connection in place.
        if (CoreManager.getCore() == null || CoreManager.getCoreInstance().getCalls().length == 0) {
            destroyConnections();
        }
    }


    @SuppressLint("MissingPermission")
    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle phoneAccountHandle, ConnectionRequest request) {
        // This branch only logs; no connections are destroyed here despite the message.
        if (connections.getCount() == 0) {
            AppLog.debug("MyConnectionService", "Destroying telephony connections if they exist from onCreateOutgoingConnection");
        }
        return setUpOutgoingConnection(request);
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle phoneAccountHandle, ConnectionRequest request) {
        AppLog.debug("MyConnectionService -- onCreateOutgoingConnectionFailed", describeRequest( phoneAccountHandle, request));
        AppLog.log("destroyConnections() cause why not..."   );
        // Unlike the incoming failure path, this tears down every Telecom connection without
        // checking whether the core still has calls.
        destroyConnections();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.debug("MyConnectionService", "onUnbind" + ", intent: " + (intent != null ? intent.toString() : "null") );
        AppLog.debug("MyConnectionService", "Destroying telephony connections if they exist from onUnbind");

        // Connections are destroyed only when the core reports no calls, so a call in progress
        // keeps its Telecom connection after unbinding.
        if (CoreManager.getCore() != null) {
            if (CoreManager.getCoreInstance().getCalls().length == 0) {
                destroyConnections();
            }
            // Remove the call state listener when the service is unbound
            CoreManager.getCoreInstance().removeListener(callStateListener);
            AppLog.debug("MyConnectionService","Call state listener removed");
        } else {
            AppLog.error("MyConnectionService","Cannot remove call state listener");
        }
        // Cancels any queued connectionLogger runs so none fire after the service is unbound.
        handler.removeCallbacksAndMessages(null);

        // Clears the static reference so getInstance no longer returns an unbound service.
        instance  = null;

        return super.onUnbind(intent);
    }

}
