/*
 * Lets the user pick a point on a Google map, by tapping it or by a geocoded search, edit its name
 * and coordinates in a bottom sheet form, and send it as JSON to a Garmin watch through the
 * ConnectIQ SDK. onCreate wires the search field and map type buttons and requests the map, and
 * onMapReady then sets up location, the sheet and the send button. The send button validates the
 * form, stores a POI in selectedPoi and calls startSend, which initializes the SDK if needed.
 * chooseDevice then picks a watch directly or through a dialog whose answer comes back in
 * onDeviceChosen, and sendToDevice sends the message. A wait dialog and a result alert are found
 * again by tag, and onAlertResult dismisses both.
 */
package com.pelvitia.garmin.sendpoi.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import app.log.Logger
import app.log.binding.SendPoiActivityBinding
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pelvitia.garmin.sendpoi.R
import com.pelvitia.garmin.sendpoi.model.POI
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import java.io.IOException

class SendPOIActivity : AppCompatActivity(), OnMapReadyCallback, AlertDialogFragment.AlertListener,
    ChooseDeviceDialogFragment.ChooseDeviceListener {

  /**
   * Assigned only in startSend, so onDestroy checks isInitialized because the user may never have
   * pressed send.
   */
  private lateinit var connectIQ: ConnectIQ
  /**
   * Set true by onSdkReady and false by onSdkShutDown; while true, startSend skips initialize and
   * goes straight to chooseDevice.
   */
  private var sdkReady: Boolean = false
  /**
   * Holds the POI between the send click and onDeviceChosen, and is cleared once a message status
   * arrives; if it is null when a device is chosen, nothing is sent.
   */
  private var selectedPoi: POI? = null

  private lateinit var binding: SendPoiActivityBinding

  private lateinit var map: GoogleMap
  /**
   * Assigned in onMapReady, which is why the search focus listener checks isInitialized before
   * using it.
   */
  private lateinit var sheetBehavior: BottomSheetBehavior<ConstraintLayout>

  /**
   * At most one marker is kept, because placeMarker removes the previous one before adding
   * another.
   */
  private var marker: Marker? = null

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = SendPoiActivityBinding.inflate(layoutInflater)
    setContentView(binding.root)

    val fragment = supportFragmentManager.findFragmentById(R.id.map)
    val mapFragment = fragment as? SupportMapFragment
    // onMapReady runs later; if the fragment is not a SupportMapFragment, map is never set and
    // searches do nothing.
    mapFragment?.getMapAsync(this)

    binding.moreButton.setOnClickListener {
      Logger.Companion.writeLog(this, "SendPOIActivity", "problem click")
      startActivity(Intent(this@SendPOIActivity, InfoActivity::class.java))
    }

    val buttons = mutableListOf(
      binding.normalButton,
      binding.hybridButton,
      binding.satelliteButton,
      binding.terrainButton
    )

    buttons.forEach {
      // Each button gets its own listener over the same shared list, so checking any one of them
      // unchecks the other three.
      it.setOnCheckedChangeListener(ButtonGroupListener(buttons))
    }

    // Collapsing the sheet here also triggers the sheet callback, which removes the marker and
    // clears the query.
    binding.searchView.setOnQueryTextFocusChangeListener { _, hasFocus ->
      if (hasFocus && ::sheetBehavior.isInitialized) sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      override fun onQueryTextSubmit(query: String?): Boolean {
        // Before the map is ready, a query places nothing.
        if (!TextUtils.isEmpty(query) && ::map.isInitialized) {
          // A null result or an IOException both become an empty list, so the size check below
          // covers every failure.
          val addresses: List<Address> = try {
            Geocoder(this@SendPOIActivity).getFromLocationName(query, 1)
          } catch (e: IOException) {
            null
          } ?: emptyList()

          // At most one result is requested, and a query with no match, or a lookup that fails or
          // gets no answer, leaves the map unchanged.
          if (addresses.size > 0) {
            val address: Address = addresses.first()
            placeMarker(map, LatLng(address.latitude, address.longitude))
            // Returning false lets the SearchView run its default action after a match; true marks
            // the submit as handled when nothing was placed.
            return false
          }
        }
        return true
      }

      override fun onQueryTextChange(str: String?): Boolean = false
    })
  }

  public override fun onDestroy() {
    super.onDestroy()

    if (::connectIQ.isInitialized) {
      connectIQ.shutdown(this)
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // Forward results to EasyPermissions
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
  }

  /**
   * After a grant, EasyPermissions calls this method again with code 7788, and that time the first
   * branch runs.
   */
  @AfterPermissionGranted(7788)
  @SuppressLint("MissingPermission")
  private fun enableMyLocation() {
    if (hasLocationPermission()) {
      map.isMyLocationEnabled = true
      // The built-in button is hidden, and the layout's own myLocationButton, wired in onMapReady
      // to moveToLastLocation, is shown instead.
      map.uiSettings.isMyLocationButtonEnabled = false
      binding.myLocationButton.visibility = View.VISIBLE
      moveToLastLocation()
    } else {
      // Ask for one permission
      EasyPermissions.requestPermissions(
        this,
        getString(R.string.location_permission),
        7788,
        Manifest.permission.ACCESS_FINE_LOCATION
      )
    }
  }

  /**
   * Request and result codes are ignored; both the wait dialog and the alert are closed by their
   * tags, and a missing one is skipped.
   */
  override fun onAlertResult(requestCode: Int, resultCode: Int) {
    dismissDialog("WaitDialogFragment")
    dismissDialog("AlertDialogFragment")
  }

  override fun onDeviceChosen(result: IQDevice) {
    selectedPoi?.let { sendToDevice(result, it) }
  }

  @SuppressLint("MissingPermission")
  private fun moveToLastLocation() {
    // A null last location leaves the camera where it is; otherwise it centers there at zoom 13.
    LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnSuccessListener { location: Location? ->
      if (location != null) {
        map.moveCamera(
          CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 13f)
        )
      }
    }
  }

  private fun hasLocationPermission(): Boolean {
    return EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
  }

  private fun validateForm(): Boolean {
    // Old errors are cleared first, and all three checks run without an early return, so every bad
    // field is flagged at once.
    binding.nameLayout.error = ""
    binding.latitudeLayout.error = ""
    binding.longitudeLayout.error = ""
    var result = true

    // Text that does not parse gives null and fails, for example "abc" or an empty field; "180.0"
    // passes and "180.5" fails.
    val lonValue: Float? = binding.longitudeLayout.editText?.text.toString().toFloatOrNull()

    // The bounds are inclusive, so -180 and 180 pass. Text that does not parse as a float fails.
    if (lonValue == null || lonValue !in -180f..180f) {
      binding.longitudeLayout.error = getString(R.string.longitude_error)
      binding.longitudeLayout.editText?.requestFocus()
      result = false
    }

    // Because fields are checked longitude, then latitude, then name, focus ends on the last
    // failing one: a longitude of 200 with an empty name flags both and focuses the name.
    val latValue: Float? = binding.latitudeLayout.editText?.text.toString().toFloatOrNull()

    if (latValue == null || latValue !in -90f..90f) {
      binding.latitudeLayout.error = getString(R.string.latitude_error)
      binding.latitudeLayout.editText?.requestFocus()
      result = false
    }

    if (TextUtils.isEmpty(binding.nameLayout.editText?.text.toString())) {
      binding.nameLayout.error = getString(R.string.name_empty)
      binding.nameLayout.editText?.requestFocus()
      result = false
    }

    return result
  }

  /**
   * Cases follow the number of known devices: zero shows an alert, two or more open a chooser that
   * answers through onDeviceChosen, and exactly one is sent to directly.
   */
  private fun chooseDevice(poi: POI) {
    if (connectIQ.knownDevices.isEmpty()) {
      Logger.Companion.logError(this, "Aucune montre")
      AlertDialogFragment.newInstance(
        0,
        getString(R.string.device_not_connected),
        getString(android.R.string.ok)
      ).show(
        supportFragmentManager,
        "AlertDialogFragment"
      )
    } else if (connectIQ.knownDevices.size > 1) {
      Logger.Companion.logError(this, "Plusieurs montres")
      ChooseDeviceDialogFragment.newInstance(connectIQ.knownDevices).show(
        supportFragmentManager,
        "ChooseDeviceDialogFragment"
      )
    } else {
      Logger.Companion.logError(this, "selectDevices ${connectIQ.knownDevices.first()} " +
        "${connectIQ.knownDevices.first().status}"
      )
      sendToDevice(connectIQ.knownDevices.first(), poi)
    }

  }

  private fun sendToDevice(device: IQDevice, poi: POI) {
    // The wait dialog is shown before the status check, so it stays up until onAlertResult
    // dismisses it along with whichever alert follows.
    WaitDialogFragment.newInstance().show(supportFragmentManager, "WaitDialogFragment")

    // Only CONNECTED or UNKNOWN go on to send; any other status shows the not-connected alert
    // instead.
    if (device.status != IQDevice.IQDeviceStatus.CONNECTED && device.status != IQDevice.IQDeviceStatus.UNKNOWN) {
      AlertDialogFragment.newInstance(
        0,
        getString(R.string.device_not_connected),
        getString(android.R.string.ok)
      ).show(
        supportFragmentManager, "AlertDialogFragment"
      )
    } else {
      sendMessage(
        device,
        IQApp("YOUR_CONNECT_IQ_APP_ID"),
        poi,
        object : ConnectIQ.IQSendMessageListener {
          override fun onMessageStatus(dev: IQDevice, app: IQApp, status: ConnectIQ.IQMessageStatus) {

            Logger.Companion.logError(
              this@SendPOIActivity,
              "sendMessage statusMessage $status")

            val statusMessage = if (status == ConnectIQ.IQMessageStatus.SUCCESS) {
              // Collapsing on success also removes the marker and clears the search through the
              // sheet callback.
              sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
              getString(R.string.success_send)
            } else {
              getString(R.string.error_send)
            }

            AlertDialogFragment.newInstance(
              0,
              statusMessage,
              getString(android.R.string.ok)
            ).show(
              supportFragmentManager, "AlertDialogFragment"
            )

            // Cleared after any status, success or not, so a later device choice sends nothing
            // until send is pressed again.
            selectedPoi = null
          }
        })
    }
  }

  private fun dismissDialog(dialogKey: String) {
    val fragment = supportFragmentManager.findFragmentByTag(dialogKey)
    // If no fragment has the tag, or it is not a DialogFragment, nothing happens.
    if (fragment is DialogFragment) {
      fragment.dismiss()
    }
  }

  private fun hideKeyboard() {
    val contentView = findViewById<View>(android.R.id.content)
    val rootView = contentView.rootView
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(rootView.windowToken, 0)
  }

  // Keeps only the tapped map type button checked
  class ButtonGroupListener(private val buttons: List<CheckableButton>) :
    CheckableButton.OnCheckedChangeListener {
    /**
     * The tapped button is left as it is and all others are unchecked; the map type itself changes
     * through the click listeners set in onMapReady.
     */
    override fun onCheckedChanged(checkableView: CheckableButton) {
      for (button in buttons) {
        if (button.id != checkableView.id) {
          button.applyChecked(false, null)
        }
      }
    }
  }

  /**
   * Everything that needs the map is wired here, so a null map leaves sending, the sheet and the
   * map type buttons inactive.
   */
  override fun onMapReady(googleMap: GoogleMap?) {
    if (googleMap != null) {
      map = googleMap

      enableMyLocation()
      map.setOnMapClickListener(MapClickListener(map, this))

      binding.buttonSend.setOnClickListener {
        if (validateForm()) {
          selectedPoi = POI(
            binding.nameLayout.editText?.text.toString(),
            binding.latitudeLayout.editText?.text.toString(),
            binding.longitudeLayout.editText?.text.toString()
          )

          selectedPoi?.let { startSend(it) }
        }
      }

      binding.myLocationButton.setOnClickListener {
        moveToLastLocation()
      }

      sheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)

      sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
          // Collapsing the sheet drops the current marker and search
          if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            marker?.remove()
            binding.searchView.setQuery("", false)
          }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
      })

      // The action container becomes visible only after the map is ready.
      binding.actionContainer.visibility = View.VISIBLE

      // The normal button starts checked to match GoogleMap's default map type.
      binding.normalButton.isChecked = true
      binding.normalButton.setOnClickListener {
        map.mapType = GoogleMap.MAP_TYPE_NORMAL
      }
      binding.hybridButton.setOnClickListener {
        map.mapType = GoogleMap.MAP_TYPE_HYBRID
      }
      binding.satelliteButton.setOnClickListener {
        map.mapType = GoogleMap.MAP_TYPE_SATELLITE
      }
      binding.terrainButton.setOnClickListener {
        map.mapType = GoogleMap.MAP_TYPE_TERRAIN
      }
    }
  }

  /**
   * Holds the activity so a tap can clear and unfocus the search, hide the keyboard and reuse
   * placeMarker.
   */
  class MapClickListener(
    private val googleMap: GoogleMap,
    private val mainActivity: SendPOIActivity
  ) : GoogleMap.OnMapClickListener {

    override fun onMapClick(latLng: LatLng) {
      mainActivity.binding.searchView.setQuery("", false)
      mainActivity.binding.searchView.clearFocus()
      mainActivity.hideKeyboard()

      mainActivity.placeMarker(googleMap, latLng)
    }

  }

  /**
   * Replaces the marker, fills the form from the point, opens the sheet and centers the camera on
   * the point.
   */
  private fun placeMarker(googleMap: GoogleMap, latLng: LatLng) {

    marker?.remove()

    val markerOptions = MarkerOptions()
    markerOptions.position(latLng)

    marker = googleMap.addMarker(markerOptions)

    binding.bottomSheet.postDelayed({
      // The sheet expands 250 ms after the call, once the form and camera have been updated.
      sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }, 250)

    binding.nameLayout.editText?.text?.clear()
    // Coordinates are written as the Double's text, for example "48.8566", which validateForm
    // later parses as a float.
    binding.latitudeLayout.editText?.setText("${latLng.latitude}")
    binding.longitudeLayout.editText?.setText("${latLng.longitude}")

    // Zoom is at least 14: a current zoom of 10 becomes 14, while 17 stays 17.
    val zoom: Float = if (googleMap.cameraPosition.zoom > 14) {
      googleMap.cameraPosition.zoom
    } else {
      14f
    }

    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
  }

  private fun startSend(poi: POI) {
    // This encoding is used only for the log line; sendMessage encodes the POI again before
    // sending.
    val sendMessage = Json.encodeToString(poi)

    Logger.Companion.logError(this, "sendMessage $sendMessage")
    Logger.Companion.logError(this, "send")

    try {
      // getInstance is called on every send; connectIQ must be set before chooseDevice reads
      // knownDevices.
      connectIQ = ConnectIQ.getInstance(this, ConnectIQ.IQConnectType.WIRELESS)

      if (sdkReady) {
        Logger.Companion.logError(this@SendPOIActivity, "isSdkReady")
        chooseDevice(poi)
      } else {
        connectIQ.initialize(this, true, object : ConnectIQ.ConnectIQListener {

          override fun onInitializeError(error: ConnectIQ.IQSdkErrorStatus) {
            Logger.Companion.logError(this@SendPOIActivity, "onInitializeError $error")

            // Only SERVICE_ERROR shows an alert to the user; other initialization errors are only
            // logged.
            if (error == ConnectIQ.IQSdkErrorStatus.SERVICE_ERROR) {
              AlertDialogFragment.newInstance(
                0,
                getString(R.string.error_sdk),
                getString(android.R.string.ok)
              ).show(
                supportFragmentManager,
                "AlertDialogFragment"
              )
            }
          }

          override fun onSdkReady() {
            Logger.Companion.logError(this@SendPOIActivity, "onSdkReady")
            sdkReady = true
            chooseDevice(poi)
          }

          override fun onSdkShutDown() {
            Logger.Companion.logError(this@SendPOIActivity, "onSdkShutDown")
            sdkReady = false
          }
        })
      }
    } catch (e: Exception) {
      AlertDialogFragment.newInstance(
        0,
        getString(R.string.error_send),
        getString(android.R.string.ok)
      ).show(supportFragmentManager, "AlertDialogFragment")
    }
  }

  private fun sendMessage(device: IQDevice, app: IQApp, poi: POI, listener: ConnectIQ.IQSendMessageListener) {
    val sendMessage = Json.encodeToString(poi)

    Logger.Companion.logError(this, "sendMessage $sendMessage")

    try {
      // A thrown exception shows the error alert instead, and the listener is then never called,
      // so selectedPoi keeps its value.
      connectIQ.sendMessage(device, app, sendMessage, listener)
    } catch (e: Exception) {
      AlertDialogFragment.newInstance(
        0,
        getString(R.string.error_send),
        getString(android.R.string.ok)
      ).show(supportFragmentManager, "AlertDialogFragment")
    }
  }
}
