/*
 * Connects the game to the Swrve SDK's shared instance. Lifecycle callbacks are forwarded to it,
 * commands passed to onReport become typed SDK calls or generic events, and message button actions
 * go to native code through onEvent. onInitialize must run first; the lifecycle, report and offer
 * methods check m_swrveInstance and do nothing before it or after onShutdown. onPurchase keeps the
 * store Bundle in m_iapData, and the next "inapp_purchase" report attaches its receipt and clears
 * it. getResourceAttribute reads remote values from the SDK's resource manager.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.swrve.sdk.ISwrve;
import com.swrve.sdk.SwrveInstance;
import com.swrve.sdk.SwrveResourceManager;
import com.swrve.sdk.config.SwrveConfig;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.util.HashMap;

//==============================================================================

class SwrveBloatware implements IActivityListener {

    protected int         m_appId;
    protected String      m_apiKey;
    protected String      m_clientUDID;
    protected Activity    m_activity;
    protected ISwrve      m_swrveInstance;
    /**
     * Store Bundle from the latest onPurchase, held until the next in-app purchase report uses it;
     * a second onPurchase before that report replaces it.
     */
    protected Bundle      m_iapData;

//------------------------------------------------------------------------------

    SwrveBloatware(int _appId,String _apiKey,String _clientUDID) {
        m_appId=_appId;
        m_apiKey=_apiKey;
        m_clientUDID=_clientUDID;
        m_swrveInstance=null;
    }

//------------------------------------------------------------------------------

    @Override
    public void onInitialize(Activity _activity) {
        m_activity=_activity;

        m_swrveInstance=SwrveInstance.getInstance();
        // Button actions from SDK messages are routed to the native onEvent with the offer id and
        // the action string.
        m_swrveInstance.setCustomButtonListener(new ISwrveCustomButtonListener() {
            @Override
            public void onAction(String _offerId,String _action) {
                SwrveBloatware.this.onEvent(_offerId,_action);
            }
        });

        // Default push project id, used when the manifest lookup below fails.
        String gcmProjectId="427435741781";
        try {
            ApplicationInfo ai=m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(),PackageManager.GET_META_DATA);
            // Reads the PW_PROJECT_ID meta-data and drops its first character. A missing bundle or
            // key throws, the exception is ignored, and the default stays.
            gcmProjectId=ai.metaData.getString("PW_PROJECT_ID").substring(1);
        }
        catch (Exception e) {
        }

        Log.i("SwrveBloatware","GCM Project ID: \""+gcmProjectId+"\"");

        SwrveConfig config=SwrveConfig.withPush(gcmProjectId);

        // Identifies the SDK user by the client id passed to the constructor.
        config.setUserId(m_clientUDID);

        m_swrveInstance.onCreate(m_activity,m_appId,m_apiKey,config);
    }

//------------------------------------------------------------------------------

    @Override public void onShutdown() {
        if (m_swrveInstance!=null) {
            // Passes the activity stored by onInitialize.
            m_swrveInstance.onDestroy(m_activity);
        }
        m_swrveInstance=null;
    }

//------------------------------------------------------------------------------

    @Override public void onSuspend() {
        if (m_swrveInstance!=null) {
            m_swrveInstance.onPause();
        }
    }

//------------------------------------------------------------------------------

    @Override public void onResume() {
        if (m_swrveInstance!=null) {
            m_swrveInstance.onResume(m_activity);
        }
    }

//------------------------------------------------------------------------------

    @Override
    public void onPurchase(Object _storeRequest,String _productId,int _productCost,String _purchaseToken) {
        // Only a Bundle is kept; any other request object leaves earlier stored data in place.
        if (_storeRequest!=null && _storeRequest instanceof Bundle) {
            m_iapData=(Bundle)_storeRequest;
        }
    }

//------------------------------------------------------------------------------

    @Override
    public void onReport(long _context,String _command,String[] _parameters) {
        if (m_swrveInstance!=null) {
            // With no parameters, the command is sent as a bare event name. Otherwise the
            // parameters are read as alternating keys and values, so the values sit at the odd
            // indices.
            if (_parameters.length!=0) {
                // Report IAP
                if (_command.equals("inapp_purchase")) {
                    // The product id is parameter 1. The price is the last parameter when there
                    // are more than two, otherwise 0.
                    String productID=_parameters[1];
                    double cost=0;
                    if (_parameters.length>2)
                        cost=Double.parseDouble(_parameters[_parameters.length-1]);
                    // With stored store data, the purchase goes out with its receipt and the data
                    // is cleared, so each Bundle serves one report. Without it, a quantity-1
                    // purchase is sent with no receipt.
                    if (m_iapData!=null) {
                        m_swrveInstance.iapPlay(productID,cost,"USD",m_iapData.getString("INAPP_PURCHASE_DATA"),m_iapData.getString("INAPP_DATA_SIGNATURE"));
                        m_iapData=null;
                    }
                    else {
                        m_swrveInstance.iap(1,productID,cost,"USD");
                    }
                }
                // Report User Level Up
                else if (_command.equals("inc_level")) {
                    HashMap<String,String> attributes=new HashMap<String,String>();
                    // Only parameter 1 is used, as the new "level" attribute.
                    attributes.put("level",_parameters[1]);
                    m_swrveInstance.userUpdate(attributes);
                }
                // Report User Purchase
                else if (_command.equals("item_buy_for_resource") && _parameters.length>=8) {
                    // Runs only with at least 8 parameters; shorter lists fall to the generic
                    // branch. It reads the name at 1, quantity at 3, currency at 5 and cost at 7.
                    String itemName = _parameters[1];
                    int    quantity = Integer.parseInt(_parameters[3]);
                    String currency=_parameters[5];
                    int    cost=Integer.parseInt(_parameters[7]);

                    m_swrveInstance.purchase(itemName,currency,cost,quantity);
                }
                // Report User Currency Given
                else if (_command.equals("resource_change") && _parameters.length>=12) {
                    String resource = _parameters[1];
                    // The net amount is the values at 7, 9 and 11 minus the value at 5; for
                    // example, 10, 0, 5 and 20 give -10 + 0 + 5 + 20 = 15. Fewer than 12
                    // parameters fall to the generic branch.
                    int    amount   = -Integer.parseInt(_parameters[5]) + Integer.parseInt(_parameters[7]) + Integer.parseInt(_parameters[9]) + Integer.parseInt(_parameters[11]);

                    m_swrveInstance.currencyGiven(resource,amount);
                }
                // Report Generic Command
                else {
                    HashMap<String,String> payload=new HashMap<String,String>();
                    // Pairs each even-index key with the value after it; an odd parameter count
                    // makes the last read go past the end of the array.
                    for (int i=0;i<_parameters.length;i+=2) {
                        payload.put(_parameters[i],_parameters[i+1]);
                    }
                    m_swrveInstance.event(_command,payload);
                }
            }
            else {
                m_swrveInstance.event(_command);
            }
        }
    }

//------------------------------------------------------------------------------

    @Override public void onShowOffer(String _offerID) {
        if (m_swrveInstance!=null) {
            // Each shown offer is reported as an event named by its offer id.
            m_swrveInstance.event(_offerID);
        }
    }

//------------------------------------------------------------------------------

    native void onEvent(String _offerId,String _action);

//------------------------------------------------------------------------------

    public String getResourceAttribute(String _resource,String _attribute) {
        // Returns null before onInitialize, after onShutdown, when the SDK has no resource
        // manager, or when the attribute is absent, since null is passed as the default.
        String result=null;
        if (m_swrveInstance!=null) {
            SwrveResourceManager srm=m_swrveInstance.getResourceManager();
            if (srm!=null) {
                result=srm.getAttributeAsString(_resource,_attribute,null);
            }
        }
        return result;
    }

//------------------------------------------------------------------------------

}
