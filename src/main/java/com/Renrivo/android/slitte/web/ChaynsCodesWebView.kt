package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.GeneralCallsInterface
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.data.All
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.call.ChaynsARFactory
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory
import com.Renrivo.android.slitte.web.call.ChaynsBeaconFactory
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory
import com.Renrivo.android.slitte.web.call.ChaynsFTLFactory
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory
import com.Renrivo.android.slitte.web.call.ChaynsOtaFactory
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory
import com.Renrivo.android.slitte.web.call.ChaynsSumupPaymentFactory
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.google.gson.JsonElement
import com.tobit.labs.deviceControlLibrary.Util.BaseUtil
import com.tobit.utilities.logger.Log
import com.tobit.utilities.logger.LogData

/**
 * Hosts the codes page and routes JavaScript chayns calls through its own ChaynsCallsImpl. QR
 * results are delivered back to the page or to an open web dialog.
 */
class ChaynsCodesWebView : BaseChaynsWebView {

    companion object {
        private val TAG = ChaynsCodesWebView::class.java.name
    }

    internal var chaynsWebView: ChaynsCallsImpl? = null
    var b: ByteArray? = null
    private var mChaynsCalls: ChaynsCalls? = null
    private var mGeneralCallsInterface: GeneralCallsInterface? = null

    private var reloadForError: Boolean = false

    private val qrCodeCallback: IValueCallback<*> = QrCodeCallback(this)

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * chaynsWebView must be created before initFactories(), because every factory captures it and
     * ChaynsARFactory dereferences it with !!.
     */
    private fun init() {
        val tapp = TabManager.getINSTANCE().getTapp(SlitteActivity.firstTappId)
        chaynsWebView = ChaynsCallsImpl(this, this.context as Activity, tapp, null, null)
        mChaynsCalls = ChaynsCalls(initFactories())
        // GeneralCallsInterface is given the same ChaynsCalls instance that owns the factories, so
        // calls resolve against this view's factory list.
        mGeneralCallsInterface = GeneralCallsInterface(mChaynsCalls as All, chaynsWebView)
        chaynsWebView?.setBackgroundColor(Color.TRANSPARENT)
        val settings = settings
        var userAgentString = settings.userAgentString

        val context = this.context!!
        val site_id = context.getString(R.string.site_id1) + "-" + context.getString(R.string.site_id2)
        val locationId = context.resources.getInteger(R.integer.locationid)

        val versionCode = StaticMethods.getVersionCode(context).toString()

        val huaweiServicesVersionCode = SlitteApp.getHuaweiServicesVersionCode()
        // A value of -1 means no Huawei services version is available, and then no hms token is
        // appended.
        if (huaweiServicesVersionCode != -1) {
            userAgentString += " hms/$huaweiServicesVersionCode"
        }

        // For example, "<base> hms/5 chayns/1234 (App; 42; abc-def)". This is the base agent, the
        // version code, the location id and the two site id parts joined by a dash.
        var userAgent = "$userAgentString chayns/$versionCode (App; $locationId; $site_id)"

        val flavor = "release"
        userAgent = if (flavor.contains("hockeyapp") || flavor.contains("debug")) {
            "$userAgent internal"
        } else {
            userAgent
        }

        settings.userAgentString = userAgent

        settings.setGeolocationEnabled(true)

        settings.javaScriptEnabled = true

        val header = HashMap<String, String>()
        val webToken = LoginManager.getInstance()!!.webToken
        // The Authorization header is sent only when a web token exists. Without one the page
        // loads anonymously.
        if (webToken != null) {
            header["Authorization"] = "Bearer $webToken"
        }
        header["X-mychanys"] = StaticMethods.getVersionCode(SlitteApp.getAppContext()).toString()

        header["chayns-login"] = 1.toString()

        webViewClient = object : WebViewClient() {

            // This runs after every finished page load, so the codes API is prepared again after
            // each navigation, not only the first.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                ChaynsCodesHelper.prepareCodesAPI(getContext(), chaynsWebView!!)
            }

			override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
				val url = request.url.toString()
				val logData = LogData()
					.add("url", url)
					.add("errorCode", error.errorCode)
					.add("description", error.description)
				val context = getContext()
				// The two API scripts are matched by exact URL. Code resolution requests are
				// matched by prefix, because the code is appended to the path. Other failures are
				// not logged.
				when(url) {
					ChaynsCodesHelper.getChaynsAPIURL(context) -> Log.e(TAG, "Failed to load chaynsAPI", logData)
					ChaynsCodesHelper.getChaynsCodesAPIUrl(context) -> Log.e(TAG, "Failed to load codesAPI", logData)
					else -> {
						if(url.contains("https://webapi.vendor.example/ChaynsCodeAdministration/v1.0/Chaynscode/")) {
							Log.e(TAG, "Failed to resolve chayns code", logData)
						}
					}
				}

				super.onReceivedError(view, request, error)
			}
        }

        webChromeClient = ChaynsCodesWebChromeClient()
        // Posting defers the load until the constructor and init() have returned, so the clients
        // and settings above are in place first.
        post(object : Runnable {
            override fun run() {
                // The headers are passed only with this initial request. Later navigations do not
                // carry them.
                loadUrl(SlitteURLHelper.replaceURLParams(resources.getString(R.string.chayns_codes_api_webview_url)), header)
            }
        })
    }

    private fun initFactories(): ArrayList<Any> {
        val factories = ArrayList<Any>()

        factories.add(ChaynsAudioFactory(chaynsWebView))
        factories.add(ChaynsBeaconFactory())
        factories.add(ChaynsBluetoothFactory(chaynsWebView))
        factories.add(ChaynsDataFactory(chaynsWebView))
        factories.add(ChaynsDialogFactory(chaynsWebView))
        factories.add(ChaynsLoginFactory(chaynsWebView))
        factories.add(ChaynsNetworkFactory(chaynsWebView))
        factories.add(ChaynsNFCFactory(chaynsWebView))
        factories.add(ChaynsQRCodeFactory(chaynsWebView))
        factories.add(ChaynsTappFactory(chaynsWebView))
        factories.add(ChaynsUIActionFactory(chaynsWebView))
        factories.add(ChaynsUIFactory(chaynsWebView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
        factories.add(ChaynsGeoLocationFactory(chaynsWebView))
        factories.add(ChaynsFTLFactory(chaynsWebView))
        factories.add(ChaynsSumupPaymentFactory(chaynsWebView))
        factories.add(ChaynsPaymentFactory(chaynsWebView))
        factories.add(ChaynsDeviceFactory(chaynsWebView))
        factories.add(ChaynsBleDevicesFactory(chaynsWebView))
        factories.add(ChaynsARFactory(chaynsWebView!!))
        factories.add(ChaynsOtaFactory(chaynsWebView))



        reloadForError = false

        // The plain QR callback is registered only when the sliding scanner is enabled. The !!
        // throws if that flag is still unset.
        if (SlitteApp.isEnableSlidingQrScanner!!) {
            chaynsWebView!!.setCallback(ChaynsWebViewCallback.QR_CODE, qrCodeCallback)
        }
        return factories

    }

    /**
     * Precedence is a scanned code first, then a serialized CC action result. With neither, the
     * callback still fires with a null result, so the page is never left waiting.
     */
    fun handleQRCodeResult(data: Intent) {
        if (data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT)) {
            val geoLocation = if (data.hasExtra(QRScannerActivity.INTENT_QR_GEO_RESULT)) {
                data.getSerializableExtra(QRScannerActivity.INTENT_QR_GEO_RESULT) as RequestGeoLocationCall.GeoLocation?
            } else {
                null
            }
            // The extras are non-null here, since hasExtra just returned true.
            fireQRCodeResult(data.extras!!.getString(CameraActivity.INTENT_QR_CODE_RESULT), geoLocation)

        } else if (data.hasExtra("INTENT_CC_ACTION_RESULT")) {
            // The CC action extra is parsed from JSON and wrapped, so it is delivered through the
            // generic overload instead of as a QRScanCallResponse.
            fireQRCodeResult(CCAction.CCActionResultWrapper(BaseUtil.gson.fromJson(data.getStringExtra("INTENT_CC_ACTION_RESULT"), JsonElement::class.java)))
        } else {
            fireQRCodeResult(null, null)
        }
    }

    fun fireQRCodeResult(result: String?, geoLocation: RequestGeoLocationCall.GeoLocation?) {
        fireQRCodeResult(QRScanCall.QRScanCallResponse(result, geoLocation, 0))
    }

    /**
     * Only one receiver gets the result. The order is an open web dialog's advanced callback, then
     * this view's advanced callback, then this view's plain callback.
     */
    fun fireQRCodeResult(result: Any?) {
        //wenn webDialog auf ist, nehme lieber dies
        if (WebDialog.getInstance().webViewDialog != null &&
                WebDialog.getInstance().webViewDialog.chaynsCalls != null && WebDialog.getInstance().webViewDialog.chaynsCalls.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) { //erweiterter Callback verfügbar?

            // The callback runs before the sliding scanner is closed, so it sees the result while
            // the scanner is still open.
            WebDialog.getInstance().webViewDialog.chaynsCalls.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback(result)
            if (SlitteActivity.instance != null) {
                SlitteActivity.instance!!.closeSlidingQRScanner()
            }

            // Advanced callbacks are one-shot and are removed after every delivery. A later scan
            // falls through to the next receiver.
            WebDialog.getInstance().webViewDialog.chaynsCalls.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)//immer entfernen


        } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) { //erweiterter Callback verfügbar?

            chaynsWebView!!.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED).callback(result)
            if (SlitteActivity.instance != null) {
                SlitteActivity.instance!!.closeSlidingQRScanner()
            }

            chaynsWebView!!.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)//immer entfernen


        } else if (chaynsWebView!!.hasCallback(ChaynsWebViewCallback.QR_CODE)) {
            chaynsWebView!!.getCallback(ChaynsWebViewCallback.QR_CODE).callback(result)
            if (SlitteActivity.instance != null) {
                SlitteActivity.instance!!.closeSlidingQRScanner()
            }
            // Inside the chayns app the plain callback stays registered, so repeated scans keep
            // reaching the page. Other apps drop it after one result.
            if (!SlitteApp.isChaynsApp()) { //keine Chayns App, dann immer entfernen
                chaynsWebView!!.removeCallback(ChaynsWebViewCallback.QR_CODE)
            }


        }
    }


}
