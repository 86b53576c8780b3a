/*
 * Shows an editable list of push-notification settings and, in the chayns app, a swipeable list of
 * per-site push entries. initPrefs fills a PreferenceAdapter from SettingsManager. Row 0 is a
 * master row, and each later row is one push type. Clicking a type row opens a multiselect web
 * dialog, and its callback writes the chosen flags back into that row and the master row. The site
 * list gets its data from MyChaynsPushManager, and a left swipe removes an entry. onStop saves
 * every row and site entry and sends both sets. The EventBus registration spans onResume to
 * onStop, and the static instance spans onCreate to onDestroy.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.ActionBarOverlayLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.Renrivo.android.chayns.api.models.PushSetting
import com.Renrivo.android.chayns.api.models.PushType
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.adapters.PreferenceAdapter
import com.Renrivo.android.slitte.adapters.SitesPushPreferenceAdapter
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialog
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.util.ArrayList

/**
 * Screen for editing the push notification settings per push type and, in the chayns app,
 * per site.
 */
class NewPushPreferenceActivity : BaseActivity(), AdapterView.OnItemClickListener,
    SitesPushPreferenceAdapter.PushChanges {
    /**
     * Holds ThreeStateCheckBoxPreference rows: position 0 is the master row and positions 1 and up
     * are push types, so every loop over type rows starts at index 1.
     */
    private var adapter: PreferenceAdapter? = null
    /**
     * Assigned only in setUpSitesRecyclerView, which runs only in the chayns app, so it stays null
     * otherwise and every use goes through a safe call.
     */
    private var rvSitePush: RecyclerView? = null
    /**
     * Picks the background, fills the type list, asks the data service for myChayns push data,
     * then colours the headings and, in the chayns app, sets up the site list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The enter animation set here pairs with the slide_out_to_right exit set in
        // onBackPressed.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preference)
        // Cleared in onDestroy only while it still points to this activity, so destroying an older
        // screen does not clear a newer one.
        instance = this
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val viewGroup = this.findViewById<View>(android.R.id.content) as ViewGroup
        if (!SlitteApp.isChaynsApp()) {
            viewGroup.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
        } else {
            //relates to the App mode of the chaynsLocationFragment

            var mode: ColorManager.MODE? = null

            // The open location fragment's mode counts as well as the system setting: either one
            // reporting dark picks the dark background.
            val chaynsLocationFragment: ChaynsLocationFragment? =
                SlitteActivity.getInstance()?.getNavigationManager()
                    ?.getOpenChaynsLocationFragment()
            if (chaynsLocationFragment != null) {
                mode = chaynsLocationFragment.getColorMode()
            }
            if (mode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this)) {
                viewGroup.setBackgroundColor(Color.parseColor("#1E1E1E"))
            } else {
                viewGroup.setBackgroundColor(Color.parseColor("#F9F9F9"))
            }
        }
        // The adapter must exist before initPrefs, which fills it only when it is non-null; it
        // starts with an empty list.
        adapter = PreferenceAdapter(applicationContext, R.id.lvPushPreferences, ArrayList())
        val view = findViewById<ListView>(R.id.lvPushPreferences)
        view.adapter = adapter
        view.onItemClickListener = this
        initPrefs()



        // request the myChayns push settings through the data service
        val intent = Intent(SlitteApp.getAppContext(), SlitteDataService::class.java)
        // The request carries only this extra, and the service's reply is not read here. The !!
        // sits inside the try, so a null app context ends in the catch just like a failed
        // startService, and the screen still opens.
        intent.putExtra(
            "GET_MYCHAYNS_PUSH",
            1
        )
        try {
            SlitteApp.getAppContext()!!.startService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val tvSitesTitle = findViewById<TextView>(R.id.tvSitesTitle)
        val tvPushTitle = findViewById<TextView>(R.id.tvPushTitle)
        // Repeats the mode lookup from the chayns branch above, because the heading colour below
        // also needs it in both app kinds.
        var mode: ColorManager.MODE? = null
        val chaynsLocationFragment: ChaynsLocationFragment? =
            SlitteActivity.getInstance()?.getNavigationManager()
                ?.getOpenChaynsLocationFragment()
        if (chaynsLocationFragment != null) {
            mode = chaynsLocationFragment.getColorMode()
        }
        // True when the fragment reports DARK or the system dark mode is on; for example, a light
        // fragment under system dark mode still gives true.
        val isDarkModeOn = mode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(this)
        var textColor: Int
        // Chayns app in dark mode gives white; chayns app in light mode gives the default scheme
        // colour; the other app always uses ColorManager's menuActiveIcon, whatever the dark-mode
        // state.
        if (SlitteApp.isChaynsApp()) {
            if (isDarkModeOn) {
                textColor = Color.WHITE
            } else {
                textColor = SlitteApp.getDefaultColorSchemeColor()
            }
        } else {
            textColor = ColorManager.getINSTANCE().menuActiveIcon
        }
        // The divider is white in every mode and in both app kinds.
        view.divider = ColorDrawable(Color.WHITE)
        tvSitesTitle.setTextColor(textColor)
        tvPushTitle.setTextColor(textColor)
        if (SlitteApp.isChaynsApp()) {
            // The site list exists only in the chayns app; its container rlPushSites is made
            // visible only inside setUpSitesRecyclerView, once data is present.
            setUpSitesRecyclerView()
            // The rows' layouts keep the light theme's dark text, so on the dark background they
            // take the white of the headings.
            if (isDarkModeOn) {
                adapter?.setTextColor(Color.WHITE)
                (rvSitePush?.adapter as SitesPushPreferenceAdapter?)?.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * Finds the action bar container by id. From Lollipop on, the id is looked up in this app's
     * package; before that, it is looked up in the platform's android package. The view can be
     * null, and the only caller checks for that.
     */
    private val actionBarView: View?
        private get() {
            val v = window.decorView
            val resId =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) resources.getIdentifier(
                    "action_bar_container",
                    "id",
                    packageName
                ) else Resources.getSystem()
                    .getIdentifier("action_bar_container", "id", "android")
            return v.findViewById(resId)
        }

    /**
     * This registration pairs with the unregister call at the end of onStop.
     */
    override fun onResume() {
        super.onResume()
        EventBus.getInstance().register(this)

        // A web dialog still held by WebDialog is reset on both resume and pause, so a dialog
        // opened from onItemClick does not survive the screen leaving or re-entering the
        // foreground.
        if (WebDialog.getInstance().getWebViewDialog() != null) {
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }

        // Posted to the message queue, so it runs after the current pass. If the action bar
        // container sits below the top, it is pinned back to 0 and its top margin is cleared.
        Handler().post {
            val actionBarView = actionBarView
            if (actionBarView != null) {
                val params =
                    actionBarView.layoutParams as ActionBarOverlayLayout.LayoutParams
                if (actionBarView.top > 0) {
                    actionBarView.top = 0
                    params.topMargin = 0
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (WebDialog.getInstance().getWebViewDialog() != null) {
            WebDialog.getInstance().returnDefaultValue()
            WebDialog.getInstance().resetWebDialogs()
        }
    }

    /**
     * While a web dialog is shown, back goes to EventBus subscribers as an OnBackPressedEvent and
     * the screen stays open; otherwise the screen closes with the slide-out animation.
     */
    override fun onBackPressed() {
        if (WebDialog.getInstance().isWebDialogIsShown()) {
            EventBus.getInstance().post(OnBackPressedEvent())
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
        }
    }

    /**
     * Runs every time the screen stops, not only when it is closed, so settings are sent whenever
     * it goes to the background. Steps in order: save each type row's setting, skipping index 0,
     * then send push settings, save and send the site data, and unregister from EventBus.
     */
    protected override fun onStop() {
        super.onStop()
        var index: Int
        var preference: ThreeStateCheckBoxPreference?
        if (adapter != null) {
            val count = adapter!!.count
            index = 1
            while (index < count) {
                preference = adapter!!.getItem(index)
                SettingsManager.getINSTANCE().savePushSetting(preference?.settings)
                index++
            }
        }
        try {
            SettingsManager.getINSTANCE().sendPushSettings()
            val sitesAdapter = rvSitePush?.adapter
            if (sitesAdapter != null) {
                // If the adapter is not a SitesPushPreferenceAdapter, the safe cast yields null,
                // and null is what gets passed to saveMyChaynsPush.
                val myChaynsPushDatas = (sitesAdapter as? SitesPushPreferenceAdapter)?.getPushData()
                MyChaynsPushManager.getINSTANCE().saveMyChaynsPush(myChaynsPushDatas)
            }
            // Sent even outside the chayns app, where no site list exists and nothing was saved
            // just before.
            MyChaynsPushManager.getINSTANCE().sendMyChaynsPush()
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instance === this) instance = null
    }

    /**
     * The home button goes through onBackPressed, so web-dialog forwarding applies to it too; the
     * superclass result is returned either way.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The master row toggles and greys out the type rows, an enabled type row opens the mode
     * dialog, and a disabled type row ignores the click.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, l: Long) {
        if (adapter != null) {
            val item = adapter!!.getItem(position)
            if (item != null) {
                // key 0 is the master switch that enables or disables all push types
                if (item.key == 0) {
                    // Example: with the master row on, a click makes activePush false, then sets
                    // isEnabled false on rows 1 to count-1 and saves each of their settings.
                    item.activePush = !item.activePush
                    if (adapter != null) {
                        val count = adapter!!.count
                        var currPref: ThreeStateCheckBoxPreference?
                        var index = 1
                        while (index < count) {
                            currPref = adapter!!.getItem(index)
                            if (currPref != null) {
                                currPref.isEnabled = item.activePush
                                SettingsManager.getINSTANCE().savePushSetting(currPref.settings)
                            }
                            index++
                        }
                        adapter!!.notifyDataSetChanged()
                    }
                } else if (item.isEnabled) {
                    // The speech option is offered only when the row has a non-null activeSpeech,
                    // and only then is it written back in the callback.
                    val hasSpeech = item.activeSpeech != null

                    // Dialog config: save has buttonType 1 and cancel has -1, multiselect is on,
                    // and each list entry has isSelected taken from the row's current flag and
                    // value taken from NotificationModes. Without speech, the list has three
                    // entries.
                    var jsonObjectAsString = "{" +
                        "\"buttons\":[" +
                        "{\"text\": \"" + getString(R.string.save) + "\", \"buttonType\": 1}," +
                        "{\"text\": \"" + getString(R.string.cancel) + "\", \"buttonType\": -1}" +
                        "]," +
                        "\"callType\":" + 174 + "," +
                        "\"message\":\"\"," +
                        "\"multiselect\":true," +
                        "\"preventCloseOnClick\":false," +
                        "\"quickfind\":false," +
                        "\"list\": [" +
                        "{\"name\":\"" + this.getString(R.string.title_push_display) + "\",\"isSelected\": " + item.activePush + ", \"value\": " + NotificationModes.DISPLAY + "}," +
                        "{\"name\":\"" + getString(R.string.title_push_sound) + "\",\"isSelected\": " + item.activeSound + ", \"value\": " + NotificationModes.SOUND + "}," +
                        "{\"name\":\"" + getString(R.string.title_push_vibration) + "\",\"isSelected\": " + item.activeVibrate + ", \"value\": " + NotificationModes.VIBRATION + "}" +
                        ((if (hasSpeech) ",{\"name\":\"" + getString(R.string.title_push_language) + "\",\"isSelected\": " + item.activeSpeech + ", \"value\": " + NotificationModes.SPEECH + "}" else "")) +
                        "]" +
                        "}"

                    // Gson turns the config string into a plain object for the dialog, and the
                    // callback below receives the user's choice as a JsonObject.
                    WebDialog.getInstance().createWebDialog(this@NewPushPreferenceActivity, object : Callback<JsonObject?>() {
                        override fun callback(data: JsonObject?) {
                            if (data != null) {
                                if (data.has("buttonType")) {
                                    // A buttonType of -1 (cancel) or a missing selection leaves
                                    // the row unchanged; any other button with a selection applies
                                    // the choice.
                                    if (data["buttonType"].getAsInt() != -1) {
                                        if (data.has("selection")) {
                                            var display = false
                                            var sound = false
                                            var vibration = false
                                            var speech = false
                                            // Every mode not in the selection is turned off.
                                            // Example: a selection of values 0 and 2 gives display
                                            // true, sound false, vibration true and speech false.
                                            // Unknown values are ignored.
                                            for (e in data.getAsJsonArray("selection")) {
                                                val current = e.getAsJsonObject()
                                                if (current.has("value")) {
                                                    when (current["value"].getAsInt()) {
                                                        NotificationModes.DISPLAY -> {
                                                            display = true
                                                        }
                                                        NotificationModes.SOUND -> {
                                                            sound = true
                                                        }
                                                        NotificationModes.VIBRATION -> {
                                                            vibration = true
                                                        }
                                                        NotificationModes.SPEECH -> {
                                                            speech = true
                                                        }
                                                    }
                                                }
                                            }
                                            item.activePush = display
                                            item.activeSound = sound
                                            item.activeVibrate = vibration
                                            if (hasSpeech) {
                                                item.activeSpeech = speech
                                            }
                                            // Stays true only if no type row has any of push,
                                            // sound, vibrate or speech set; the scan stops at the
                                            // first active row.
                                            var noNotifications = true
                                            for (i in 1 until adapter!!.count) {
                                                val rowItem = adapter!!.getItem(i)
                                                if (rowItem != null) {
                                                    if (rowItem.activePush || rowItem.activeSound || rowItem.activeVibrate || (rowItem.activeSpeech != null && rowItem.activeSpeech!!)) {
                                                        noNotifications = false
                                                        break
                                                    }
                                                }
                                            }
                                            if (adapter != null) {
                                                val notificationGroup = adapter!!.getItem(0)
                                                if (notificationGroup != null) {
                                                    // With nothing active, the master row is greyed out
                                                    // and its activePush is left as it was; otherwise
                                                    // activePush is forced on. Either way, its setting
                                                    // is saved.
                                                    if (noNotifications) {
                                                        notificationGroup.isEnabled = false
                                                    } else {
                                                        notificationGroup.activePush = true
                                                    }
                                                    SettingsManager.getINSTANCE().savePushSetting(notificationGroup.settings)
                                                }
                                            }
                                            if (adapter != null) {
                                                adapter!!.notifyDataSetChanged()
                                            }
                                            // The edited row's own setting is saved last, after
                                            // the list has been redrawn.
                                            SettingsManager.getINSTANCE().savePushSetting(item.settings)
                                        }
                                    }
                                }
                            }
                        }
                    }, false, false, false, null, Gson().fromJson(jsonObjectAsString, Any::class.java), null)
                }
            }
        }
    }

    /**
     * Does nothing when there are no push types, so the adapter keeps its empty list.
     */
    private fun initPrefs() {
        val pushTypeList: List<PushType>? = SettingsManager.getINSTANCE().getPushTypes()
        if (pushTypeList != null && pushTypeList.size > 0) {
            var typePreference: ThreeStateCheckBoxPreference
            val threeStateCheckBoxPreferenceList = ArrayList<ThreeStateCheckBoxPreference>()
            var hiddenTypeCount = 0
            // A fresh setting used only by the master row; only its display flag is set below.
            val refSetting = PushSetting()
            typePreference = ThreeStateCheckBoxPreference(
                getString(R.string.STR_SETTINGS_notification),
                getString(R.string.STR_SETTINGS_notification_summary),
                0,
                refSetting
            )
            threeStateCheckBoxPreferenceList.add(typePreference)
            run {
                var i = 0
                val pushTypeListSize = pushTypeList.size
                while (i < pushTypeListSize) {
                    // Types without a stored setting get no row, so row positions can drift from
                    // pushTypeList indexes.
                    val pushSetting = SettingsManager.getINSTANCE().getPushSetting(pushTypeList[i].id)
                    if (pushSetting != null) {
                        if (!pushSetting.isDisplay) hiddenTypeCount++
                        typePreference = ThreeStateCheckBoxPreference(
                            pushTypeList[i].name, pushTypeList[i].summary, pushTypeList[i].id, pushSetting
                        )
                        threeStateCheckBoxPreferenceList.add(typePreference)
                    }
                    i++
                }
            }
            // hiddenTypeCount counts the types whose display flag is off. When that equals the number
            // of push types, the master row starts off and all type rows are greyed out. A type
            // without a stored setting is not counted but still counts in the list size, so in
            // that case the master row starts on.
            if (hiddenTypeCount == pushTypeList.size) {
                refSetting.setDisplay(false)
                for (i in 1 until threeStateCheckBoxPreferenceList.size) {
                    threeStateCheckBoxPreferenceList[i].isEnabled = false
                }
            } else {
                refSetting.setDisplay(true)
            }
            // Clearing before adding means a repeated call replaces the rows instead of
            // duplicating them.
            if (adapter != null) {
                adapter!!.clear()
                adapter!!.addAll(threeStateCheckBoxPreferenceList)
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * This method will be used to setup the RecyclerView for the MyChayns Start-Site push settings.
     * It will get called during the onCreate() stage.
     */
    private fun setUpSitesRecyclerView() {
        // The safe cast gives null if the view is missing, and the block below then does nothing.
        rvSitePush = findViewById<View>(R.id.lvSitesPreferences) as RecyclerView?
        val myChaynsPushDatas = MyChaynsPushManager.getINSTANCE().getMyChaynsPushDatas()
        // Without manager data, the recycler gets no adapter and the sites layout is not shown;
        // onStop then skips saveMyChaynsPush because the adapter is null.
        if (myChaynsPushDatas != null && rvSitePush != null) {
            val preferenceAdapter = SitesPushPreferenceAdapter(myChaynsPushDatas)
            rvSitePush?.setLayoutManager(LinearLayoutManager(this))
            rvSitePush?.setAdapter(preferenceAdapter)
            // Fixed size is allowed, and nested scrolling is turned off for the site list.
            rvSitePush?.setHasFixedSize(true)
            rvSitePush?.setNestedScrollingEnabled(false)
            // Called after setAdapter, because onSwiped reads the adapter from rvSitePush.
            setUpItemTouchHelper()
            setUpAnimationDecoratorHelper()
            val sitesLayout = findViewById<View>(R.id.rlPushSites) as RelativeLayout?
            sitesLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * This method creates the ItemTouchHelper that will be attached to the site-push RecyclerView to
     * handle the swiping gesture. We override the onMove() method, that handles the move gesture,
     * and we return false since we do not want this functionality enabled. We also define that we
     * only want to allow swiping in the LEFT direction since this is what we
     * want for the gesture. With the use of the superclass constructor call we also decide
     * that we do not need swiping in both directions.
     */
    private fun setUpItemTouchHelper() {
        // Passes ACTION_STATE_IDLE, which is 0, as the drag directions, so no dragging is allowed;
        // LEFT is the only swipe direction.
        val simpleCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT) {
                // We want to cache these and not allocate anything repeatedly in the onChildDraw method
                var background: Drawable? = null
                var xMark: Drawable? = null
                var xMarkMargin = 0
                var initiated = false
                // Runs lazily on the first draw, so the drawable and the margin are loaded once
                // and not on every frame.
                private fun init() {
                    background = ColorDrawable(Color.RED)
                    xMark = ContextCompat.getDrawable(
                        this@NewPushPreferenceActivity,
                        R.drawable.chayns_site_push_delete_icon
                    )

                    // Tints the icon white over the red background.
                    xMark?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                    xMarkMargin =
                        this@NewPushPreferenceActivity.getResources().getDimension(R.dimen.chayns_push_swipe_gesture_icon_margin)
                            .toInt()
                    initiated = true
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                // The position is read when the swipe completes, and the adapter's remove handles
                // the row from there.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                    val swipedPosition = viewHolder.adapterPosition
                    val adapter = rvSitePush?.adapter as SitesPushPreferenceAdapter?
                    adapter?.remove(swipedPosition)
                }

                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    val itemView = viewHolder.itemView
                    // Holders without an adapter position (-1) are not drawn.
                    if (viewHolder.adapterPosition != -1) {
                        if (!initiated) {
                            init()
                        }

                        // Draw red background depending on how far will the item swiped.
                        background?.setBounds(
                            itemView.right + dX.toInt(),
                            itemView.top,
                            itemView.right,
                            itemView.bottom
                        )
                        // Example: with itemView.right 1080 and dX -300 on a left swipe, the red
                        // area runs from x 780 to 1080, growing as the row moves.
                        background?.draw(c)

                        val mark = xMark
                        if (mark != null) {
                            // Calculate left and right bounds of the delete icon.
                            val itemHeight = itemView.bottom - itemView.top
                            val intrinsicWidth = mark.intrinsicWidth
                            val intrinsicHeight = mark.intrinsicWidth
                            // Example: right 1080, margin 32 and width 48 give left 1000 and right
                            // 1048. A row 120 high with a 48-high icon places the icon's top 36
                            // below the row's top.
                            val xMarkLeft = itemView.right - xMarkMargin - intrinsicWidth
                            val xMarkRight = itemView.right - xMarkMargin
                            val xMarkTop = itemView.top + (itemHeight - intrinsicHeight) / 2
                            val xMarkBottom = xMarkTop + intrinsicHeight
                            mark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom)
                            mark.draw(c)
                        }
                        // Called after the background and icon are drawn, so the translated row is
                        // painted on top and only the uncovered strip shows them.
                        super.onChildDraw(
                            c,
                            recyclerView,
                            viewHolder,
                            dX,
                            dY,
                            actionState,
                            isCurrentlyActive
                        )
                    }
                }
            }
        // Attached only to rvSitePush, which is non-null and has its adapter at this point.
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(rvSitePush)
    }

    /**
     * This method adds an item decoration to the site-push RecyclerView.
     */
    private fun setUpAnimationDecoratorHelper() {
        rvSitePush?.addItemDecoration(object : RecyclerView.ItemDecoration() {})
    }

    /**
     * This method will determine what we will do, when the user decides to remove a site from the
     * site-push RecyclerView on the myChayns start screen. It will remove the site push from the
     * local map in the MyChaynsPushManager.
     *
     * @param locationId - the id of the site-Push we want to remove.
     */
    override fun onRemoveSitePushSettings(locationId: Int) {
        // Only the manager's local data changes here; onStop saves the site adapter's data and
        // sends it.
        MyChaynsPushManager.getINSTANCE().removeMyChaynsPushData(locationId)
    }

    /**
     * This method will determine what we will do, when the user decides to update a site-push to a
     * new value. It will update the site push in the local map in the MyChaynsPushmanager.
     *
     * @param locationId - the id of the site-Push we want to update.
     * @param enabled  - the boolean value we want to set into the site-push settings
     */
    override fun onUpdateSitePushSettings(locationId: Int, enabled: Boolean) {
        // As with removal, the change stays local until onStop calls sendMyChaynsPush.
        MyChaynsPushManager.getINSTANCE().updateMyChaynsPushData(locationId, enabled)
    }

    /**
     * These values are written into the dialog's list entries and matched again in the callback,
     * so each must stay distinct.
     */
    object NotificationModes {
        const val DISPLAY = 0
        const val SOUND = 1
        const val VIBRATION = 2

        const val SPEECH = 3
    }

    /**
     * Gives static access to the currently created screen; the private setter means only this
     * class sets or clears it.
     */
    companion object {
        @JvmStatic
        var instance: NewPushPreferenceActivity? = null
            private set
    }

}
