/*
 * Robolectric tests of SendPOIActivity, driven through its real views, with Google Maps and
 * location mocked by Mockito and the watch side served by ConnectMobileStandIn through the real
 * ConnectIQ SDK. setUp resets the state that lives across tests (the ConnectIQ singleton and the
 * geocoder answers) and then launches the activity. Nothing map-related is wired until a test
 * calls mapReady, which hands the mocked GoogleMap to onMapReady. readyToSend pairs watches before
 * that handover, and fillAndSend types the form and presses send. Results are read back from
 * dialog fragments found by tag, and from the messages that standIn decoded.
 */
package com.pelvitia.garmin.sendpoi.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQDevice
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.tasks.Tasks
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.pelvitia.garmin.sendpoi.R
import connectmobile.ConnectMobileStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.mockito.Mockito.RETURNS_MOCKS
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SendPOIActivityTest.ShadowPlaceGeocoder::class])
class SendPOIActivityTest {

  /** The app asks Geocoder synchronously; Robolectric's own shadow answers only asynchronously. */
  @Implements(Geocoder::class)
  class ShadowPlaceGeocoder {
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address>? {
      // A set failure wins over places. A null places list answers null; otherwise at most
      // maxResults places are returned, in order.
      failure?.let { throw it }
      return places?.take(maxResults)
    }

    companion object {
      /**
       * These live in the companion, so their values carry over between tests; setUp puts back an
       * empty list and no failure.
       */
      var places: MutableList<Address>? = mutableListOf()
      /** Thrown by the lookup, as when the phone is offline. */
      var failure: IOException? = null
    }
  }

  private val app = RuntimeEnvironment.getApplication()
  /**
   * RETURNS_MOCKS gives a non-null object from every delegate call, so the CameraUpdates the
   * activity builds can be made, while the tests verify the newLatLngZoom arguments on this mock.
   */
  private val cameraFactory = mock(ICameraUpdateFactoryDelegate::class.java, RETURNS_MOCKS)
  private val map = mock(GoogleMap::class.java)
  private val uiSettings = mock(UiSettings::class.java)
  private lateinit var controller: ActivityController<SendPOIActivity>
  private lateinit var activity: SendPOIActivity

  @Before
  fun setUp() {
    // Play services would hand the camera factory its delegate.
    CameraUpdateFactory.zza(cameraFactory)
    // ConnectIQ keeps one instance for the whole process: each test starts without it.
    ConnectIQ::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    ShadowPlaceGeocoder.places = mutableListOf()
    ShadowPlaceGeocoder.failure = null
    Mockito.`when`(map.uiSettings).thenReturn(uiSettings)
    // Zoom 10 is farther out than the tap zoom of 14, so a tap zooms in;
    // aSecondTapReplacesTheMarkerAndKeepsACloserZoom raises it to 16.5.
    Mockito.`when`(map.cameraPosition).thenReturn(CameraPosition(LatLng(0.0, 0.0), 10f, 0f, 0f))
    // Each addMarker answers a new mock Marker; tests that verify remove replace this with one
    // fixed marker.
    Mockito.`when`(map.addMarker(any())).thenAnswer { mock(Marker::class.java) }

    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    // setup runs create, start, postCreate, resume and visible, so every view is attached before a
    // test starts.
    controller = Robolectric.buildActivity(SendPOIActivity::class.java, launch).setup()
    activity = controller.get()
  }

  /**
   * Runs what is queued on the main looper, such as broadcasts and fragment transactions, so their
   * effects are visible to the assertions that follow.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun <T : View> view(id: Int): T = activity.findViewById(id)

  private fun field(id: Int) = view<TextInputLayout>(id)

  /**
   * The mocked map goes straight to onMapReady instead of through the SupportMapFragment; until
   * then the send button has no listener.
   */
  private fun mapReady() {
    activity.onMapReady(map)
    idle()
  }

  private fun tapMap(latLng: LatLng) {
    val listener = ArgumentCaptor.forClass(GoogleMap.OnMapClickListener::class.java)
    // Plain verify wants exactly one setOnMapClickListener call, and the captor takes the listener
    // that the activity set.
    verify(map).setOnMapClickListener(listener.capture())
    listener.value.onMapClick(latLng)
    idle()
  }

  private fun sheet() = BottomSheetBehavior.from(view<ConstraintLayout>(R.id.bottomSheet))

  /**
   * Each call overwrites all three fields before pressing send. Errors show on the
   * TextInputLayouts, and a valid form starts a send.
   */
  private fun fillAndSend(name: String, latitude: String, longitude: String) {
    field(R.id.name).editText!!.setText(name)
    field(R.id.latitude).editText!!.setText(latitude)
    field(R.id.longitude).editText!!.setText(longitude)
    view<Button>(R.id.buttonSend).performClick()
    idle()
  }

  /** Pairs watches of these statuses (named Watch 1, Watch 2, …) and hands the map over. */
  private fun readyToSend(vararg statuses: IQDevice.IQDeviceStatus): ConnectMobileStandIn {
    // Identifiers start at 1, so watch i is named Watch i. The service is installed before any
    // send, since the SDK binds it when a send first starts it.
    val standIn = ConnectMobileStandIn.install(app)
    statuses.forEachIndexed { i, status ->
      standIn.watches.add(IQDevice(i + 1L, "Watch ${i + 1}").apply { setStatus(status) })
    }
    mapReady()
    return standIn
  }

  private fun dialog(tag: String): AlertDialog? =
    (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog as AlertDialog?

  private fun alertText(): String =
    dialog("AlertDialogFragment")!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

  /**
   * Keys in the field order of POI and every value a string, as kotlinx.serialization encodes it
   * by default; standIn decodes each watch message back to this text.
   */
  private fun poiJson(name: String, latitude: String, longitude: String) =
    "{\"name\":\"$name\",\"latitude\":\"$latitude\",\"longitude\":\"$longitude\"}"

  @Test
  fun launcherOpensTheMapScreen() {
    assertTrue(activity.supportFragmentManager.findFragmentById(R.id.map) is SupportMapFragment)
    for (id in listOf(R.id.search_view, R.id.more, R.id.normal, R.id.hybrid, R.id.satellite,
        R.id.terrain, R.id.myLocation, R.id.bottomSheet, R.id.name, R.id.latitude, R.id.longitude,
        R.id.buttonSend)) {
      val control = view<View>(id)
      assertTrue(control.isAttachedToWindow)
      // Printed only to show each control's type and visibility in the test output; the checks are
      // the attachment and the two GONE views.
      println("${activity.resources.getResourceEntryName(id)}: ${control.javaClass.simpleName}" +
        if (control.isShown) "" else " (hidden)")
    }
    // Before the map is ready both are GONE; mapReadyWiresTheScreen shows action_container
    // appearing, and the location test shows myLocation appearing.
    assertEquals(View.GONE, view<View>(R.id.action_container).visibility)
    assertEquals(View.GONE, view<View>(R.id.myLocation).visibility)
  }

  @Test
  fun mapReadyWiresTheScreen() {
    assertFalse(view<View>(R.id.buttonSend).hasOnClickListeners())
    mapReady()

    verify(map).setOnMapClickListener(any())
    assertTrue(view<View>(R.id.buttonSend).hasOnClickListeners())
    assertTrue(view<View>(R.id.myLocation).hasOnClickListeners())
    assertEquals(View.VISIBLE, view<View>(R.id.action_container).visibility)
    assertTrue(view<CheckableButton>(R.id.normal).isChecked)
  }

  @Test
  fun mapTypeButtonsSetTheTypeAndKeepOneChecked() {
    mapReady()
    val types = mapOf(R.id.hybrid to GoogleMap.MAP_TYPE_HYBRID, R.id.satellite to GoogleMap.MAP_TYPE_SATELLITE,
      R.id.terrain to GoogleMap.MAP_TYPE_TERRAIN, R.id.normal to GoogleMap.MAP_TYPE_NORMAL)
    for ((id, type) in types) {
      view<CheckableButton>(id).performClick()
      // Default verify wants exactly one call per type, so each button is clicked once, and
      // normal, which is checked from the start, is clicked last.
      verify(map).mapType = type
      for (other in types.keys) assertEquals(other == id, view<CheckableButton>(other).isChecked)
    }
  }

  @Test
  fun checkedMapTypeSurvivesRecreation() {
    view<CheckableButton>(R.id.satellite).performClick()
    val saved = Bundle()
    controller.saveInstanceState(saved)
    // The bundle goes through a parcel and back, so the check state must survive marshalling, not
    // only stay in memory.
    val parcel = Parcel.obtain()
    saved.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)

    // A new activity is set up from the restored bundle, so only the saved state can carry the
    // check across.
    val restored = Robolectric.buildActivity(SendPOIActivity::class.java)
      .setup(Bundle.CREATOR.createFromParcel(parcel)).get()
    assertTrue(restored.findViewById<CheckableButton>(R.id.satellite).isChecked)
    assertFalse(restored.findViewById<CheckableButton>(R.id.normal).isChecked)
  }

  @Test
  fun tappingTheMapPlacesTheMarkerAndFillsTheForm() {
    mapReady()
    field(R.id.name).editText!!.setText("old name")
    view<SearchView>(R.id.search_view).setQuery("old search", false)

    tapMap(LatLng(45.5, 6.25))

    verify(map).addMarker(any())
    assertEquals("", field(R.id.name).editText!!.text.toString())
    assertEquals("45.5", field(R.id.latitude).editText!!.text.toString())
    assertEquals("6.25", field(R.id.longitude).editText!!.text.toString())
    assertEquals("", view<SearchView>(R.id.search_view).query.toString())
    // Zoom 14 because the camera stood at 10: the tap zooms in to 14 unless the map is already
    // closer.
    verify(cameraFactory).newLatLngZoom(LatLng(45.5, 6.25), 14f)
    // The sheet expands only after main-looper time passes, so 250 ms are let run before its state
    // is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet().state)
  }

  @Test
  fun aSecondTapReplacesTheMarkerAndKeepsACloserZoom() {
    val first = mock(Marker::class.java)
    Mockito.`when`(map.addMarker(any())).thenReturn(first)
    mapReady()
    tapMap(LatLng(1.0, 2.0))
    // The camera now reports 16.5, which is closer than 14, so the next tap must keep 16.5 rather
    // than zoom out.
    Mockito.`when`(map.cameraPosition).thenReturn(CameraPosition(LatLng(1.0, 2.0), 16.5f, 0f, 0f))

    tapMap(LatLng(3.0, 4.0))

    // Both taps got this same marker, and remove was called on it exactly once, when the second
    // marker replaced it.
    verify(first).remove()
    verify(cameraFactory).newLatLngZoom(LatLng(3.0, 4.0), 16.5f)
  }

  @Test
  fun searchingAPlaceMovesTheMarkerThere() {
    ShadowPlaceGeocoder.places!!.add(Address(null).apply { latitude = 48.85; longitude = 2.35 })
    val search = view<SearchView>(R.id.search_view)
    // Before the map is ready, the search box takes focus and a query, and places nothing.
    search.isIconified = false
    search.setQuery("Paris", true)
    idle()
    assertEquals("", field(R.id.latitude).editText!!.text.toString())

    mapReady()
    // The same query is submitted again; only this submit can reach addMarker, which verify
    // expects exactly once.
    search.setQuery("Paris", true)
    idle()

    verify(map).addMarker(any())
    assertEquals("48.85", field(R.id.latitude).editText!!.text.toString())
    assertEquals("2.35", field(R.id.longitude).editText!!.text.toString())
  }

  @Test
  fun aSearchWithNoMatchLeavesTheMap() {
    mapReady()
    // The three queries meet three answers in turn: the empty list from setUp, an IOException,
    // then null.
    view<SearchView>(R.id.search_view).setQuery("Nowhere", true)
    // Offline, or with no geocoding service, the lookup throws or answers null.
    ShadowPlaceGeocoder.failure = IOException("Service not available")
    view<SearchView>(R.id.search_view).setQuery("Offline", true)
    ShadowPlaceGeocoder.failure = null
    ShadowPlaceGeocoder.places = null
    view<SearchView>(R.id.search_view).setQuery("No service", true)
    idle()

    verify(map, never()).addMarker(any())
    assertEquals("", field(R.id.latitude).editText!!.text.toString())
  }

  @Test
  fun myLocationAsksForPermissionThenShowsTheLocation() {
    val location = Location("test").apply { latitude = 43.6; longitude = 1.44 }
    val client = mock(FusedLocationProviderClient::class.java)
    Mockito.`when`(client.lastLocation).thenReturn(Tasks.forResult(location))
    // The static mock holds only inside use, so the mocked client is returned only while mapReady
    // and the permission result run.
    Mockito.mockStatic(LocationServices::class.java).use { services ->
      services.`when`<FusedLocationProviderClient> { LocationServices.getFusedLocationProviderClient(activity) }
        .thenReturn(client)
      mapReady()
      // The permission is asked as soon as the map is ready, with request code 7788, and
      // my-location stays off until an answer comes.
      assertEquals(7788, shadowOf(activity).lastRequestedPermission.requestCode)
      verify(map, never()).isMyLocationEnabled = true

      // The grant is recorded in the shadow first, so a later permission check by the activity
      // agrees with the result passed next.
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
      activity.onRequestPermissionsResult(7788, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
        intArrayOf(PackageManager.PERMISSION_GRANTED))
      idle()
    }

    verify(map).isMyLocationEnabled = true
    verify(uiSettings).isMyLocationButtonEnabled = false
    assertEquals(View.VISIBLE, view<View>(R.id.myLocation).visibility)
    // The last known location is shown at zoom 13, and the map's own my-location button is
    // switched off while the myLocation view is shown.
    verify(cameraFactory).newLatLngZoom(LatLng(43.6, 1.44), 13f)
  }

  @Test
  fun sendingAPoiReachesTheWatch() {
    val standIn = readyToSend(IQDevice.IQDeviceStatus.CONNECTED)
    // The sheet is expanded first, so that the collapse after a successful send can be seen.
    sheet().state = BottomSheetBehavior.STATE_EXPANDED
    idle()

    fillAndSend("Summit", "45.5", "6.25")

    assertEquals(listOf(poiJson("Summit", "45.5", "6.25")), standIn.received)
    // The wait dialog still shows behind the success alert; pressing OK closes both.
    assertTrue(dialog("WaitDialogFragment")!!.isShowing)
    assertEquals(activity.getString(R.string.success_send), alertText())
    assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet().state)
  }

  @Test
  fun severalWatchesAreChosenFromByName() {
    // With two watches the user is asked to choose, even though only one is connected; index 1 is
    // Watch 2.
    val standIn = readyToSend(IQDevice.IQDeviceStatus.NOT_CONNECTED, IQDevice.IQDeviceStatus.CONNECTED)

    fillAndSend("Lake", "10", "20")
    val chooser = dialog("ChooseDeviceDialogFragment")!!
    assertEquals("Watch 2", chooser.listView.adapter.getItem(1).toString())
    shadowOf(chooser.listView).performItemClick(1)
    idle()

    assertEquals(listOf(poiJson("Lake", "10", "20")), standIn.received)
    assertEquals(activity.getString(R.string.success_send), alertText())
  }

  @Test
  fun okOnAnAlertDismissesTheWaitAndTheAlert() {
    readyToSend(IQDevice.IQDeviceStatus.CONNECTED)
    fillAndSend("Summit", "45.5", "6.25")

    dialog("AlertDialogFragment")!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()

    assertNull(activity.supportFragmentManager.findFragmentByTag("WaitDialogFragment"))
    assertNull(activity.supportFragmentManager.findFragmentByTag("AlertDialogFragment"))
  }

  @Test
  fun collapsingTheSheetRemovesTheMarkerAndTheSearch() {
    // A fixed marker mock, so its remove on collapse can be verified.
    val marker = mock(Marker::class.java)
    Mockito.`when`(map.addMarker(any())).thenReturn(marker)
    mapReady()
    tapMap(LatLng(45.5, 6.25))
    // The tap expands the sheet after a delay, so that is let run first; the collapse is the
    // change under test.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    view<SearchView>(R.id.search_view).setQuery("typed", false)

    sheet().state = BottomSheetBehavior.STATE_COLLAPSED
    idle()

    verify(marker).remove()
    assertEquals("", view<SearchView>(R.id.search_view).query.toString())
  }

  @Test
  fun leavingTheScreenShutsTheSdkDownOnlyOnceStarted() {
    controller.destroy()
    // An activity that never sent leaves nothing to unbind, since only a send starts, and binds,
    // the SDK.
    assertTrue(shadowOf(app).unboundServiceConnections.isEmpty())

    // The ConnectIQ singleton is still clear, because the destroyed activity never started the
    // SDK.
    controller = Robolectric.buildActivity(SendPOIActivity::class.java).setup()
    activity = controller.get()
    readyToSend(IQDevice.IQDeviceStatus.CONNECTED)
    fillAndSend("Summit", "45.5", "6.25")
    controller.destroy()

    assertEquals(1, shadowOf(app).unboundServiceConnections.size)
  }

  @Test
  fun theFormIsCheckedBeforeAPoiIsSent() {
    val standIn = readyToSend(IQDevice.IQDeviceStatus.CONNECTED)

    // Empty name, a latitude 0.5 past 90 and a longitude 0.5 past -180: all three fields show an
    // error and nothing reaches the watch.
    fillAndSend("", "90.5", "-180.5")
    assertEquals(activity.getString(R.string.name_empty), field(R.id.name).error)
    assertEquals(activity.getString(R.string.latitude_error), field(R.id.latitude).error)
    assertEquals(activity.getString(R.string.longitude_error), field(R.id.longitude).error)
    assertTrue(standIn.received.isEmpty())

    // A coordinate that is empty or no number is refused too.
    fillAndSend("Words", "north", "")
    assertEquals(activity.getString(R.string.latitude_error), field(R.id.latitude).error)
    assertEquals(activity.getString(R.string.longitude_error), field(R.id.longitude).error)
    assertTrue(standIn.received.isEmpty())

    // The bounds are inclusive.
    fillAndSend("Edge", "-90", "180")
    // Errors left from the earlier attempts are cleared once the form is valid.
    for (id in listOf(R.id.name, R.id.latitude, R.id.longitude)) assertTrue(field(id).error.isNullOrEmpty())
    assertEquals(listOf(poiJson("Edge", "-90", "180")), standIn.received)
  }

  @Test
  fun aSecondSendSkipsTheSdkStart() {
    val standIn = readyToSend(IQDevice.IQDeviceStatus.CONNECTED)

    fillAndSend("One", "1", "1")
    fillAndSend("Two", "2", "2")

    // The second send reuses the started SDK, so there is still only one service binding.
    assertEquals(1, shadowOf(app).boundServiceConnections.size)
    assertEquals(2, standIn.received.size)
  }

  @Test
  fun noWatchGivesTheNotConnectedAlert() {
    // No watch at all: the alert comes before any wait dialog, unlike the paired but not connected
    // watch in the next test.
    readyToSend()

    fillAndSend("Summit", "45.5", "6.25")

    assertEquals(activity.getString(R.string.device_not_connected), alertText())
    assertNull(dialog("WaitDialogFragment"))
  }

  @Test
  fun aWatchThatIsNotConnectedGetsNothing() {
    val standIn = readyToSend(IQDevice.IQDeviceStatus.NOT_CONNECTED)

    fillAndSend("Summit", "45.5", "6.25")

    assertEquals(activity.getString(R.string.device_not_connected), alertText())
    // Here a watch is paired, so the wait dialog is already up when its status turns out not to be
    // CONNECTED.
    assertTrue(dialog("WaitDialogFragment")!!.isShowing)
    assertTrue(standIn.received.isEmpty())
  }

  @Test
  fun aFailedDeliveryShowsTheSendError() {
    // A watch of unknown status is tried, and the phone app reports the message as not delivered.
    val standIn = readyToSend(IQDevice.IQDeviceStatus.UNKNOWN)
    sheet().state = BottomSheetBehavior.STATE_EXPANDED
    idle()

    fillAndSend("Summit", "45.5", "6.25")

    assertEquals(activity.getString(R.string.error_send), alertText())
    // The sheet stays expanded after a failure, unlike after a success, which collapses it.
    assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet().state)
  }

  @Test
  fun onlyAServiceErrorAtSdkStartIsShown() {
    val connectIQ = mock(ConnectIQ::class.java)
    Mockito.mockStatic(ConnectIQ::class.java).use { sdk ->
      sdk.`when`<ConnectIQ> { ConnectIQ.getInstance(any(), any()) }.thenReturn(connectIQ)
      mapReady()
      fillAndSend("Summit", "45.5", "6.25")
    }
    val listener = ArgumentCaptor.forClass(ConnectIQ.ConnectIQListener::class.java)
    // Captures the listener the activity passed to initialize, with true as the second argument.
    verify(connectIQ).initialize(any(), Mockito.eq(true), listener.capture())

    listener.value.onInitializeError(ConnectIQ.IQSdkErrorStatus.GCM_NOT_INSTALLED)
    idle()
    assertNull(dialog("AlertDialogFragment"))

    listener.value.onInitializeError(ConnectIQ.IQSdkErrorStatus.SERVICE_ERROR)
    idle()
    assertEquals(activity.getString(R.string.error_sdk), alertText())
  }

  /**
   * Records each onAlertResult call as a (target, which) pair; it serves as the target fragment of
   * the alerts.
   */
  class RecordingFragment : Fragment(), AlertDialogFragment.AlertListener {
    val results = mutableListOf<Pair<Int, Int>>()

    override fun onAlertResult(target: Int, which: Int) {
      results.add(target to which)
    }
  }

  @Test
  fun alertsReportWhichButtonWasPressed() {
    val recorder = RecordingFragment()
    activity.supportFragmentManager.beginTransaction().add(recorder, "recorder").commitNow()

    for (button in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
      val alert = AlertDialogFragment.newInstanceWithTitle(5, "Title", "Question", "Yes", "No")
      alert.setTargetFragment(recorder, 0)
      alert.show(activity.supportFragmentManager, "question")
      idle()
      // Back is ignored: the alert stays up until one of its buttons is pressed.
      alert.dialog!!.onBackPressed()
      assertTrue(alert.dialog!!.isShowing)
      (alert.dialog as AlertDialog).getButton(button).performClick()
      idle()
    }

    // The results are 1 and 2 even though BUTTON_POSITIVE and BUTTON_NEGATIVE are -1 and -2, so
    // which is not the DialogInterface constant itself; 5 comes back as the target.
    assertEquals(listOf(5 to 1, 5 to 2), recorder.results)
  }
}
