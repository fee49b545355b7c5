/*
 * Runs the log screen: the checkbox shows and writes the enable-log preference through
 * LogPreferences, and the remove and send buttons act on the log through Logger and then call
 * refreshLogButtons. That refresh runs again on every onResume, so entries logged while the screen
 * was away enable the buttons on return.
 */
package com.pelvitia.garmin.sendpoi.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.log.LogPreferences
import app.log.Logger
import app.log.binding.InfoActivityBinding

/**
 * Keeps the enable-log preference, and removes or mails the log. Remove and send are enabled
 * only while there is a log.
 */
class InfoActivity : AppCompatActivity() {

  private lateinit var binding: InfoActivityBinding

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    binding = InfoActivityBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.enableLogCheckBox.isChecked = LogPreferences.isLogEnabled(this)
    binding.enableLogCheckBox.setOnCheckedChangeListener { _, isChecked ->
      LogPreferences.setLogEnabled(this, isChecked)
    }

    binding.removeLogButton.setOnClickListener {
      Logger.Companion.clearLog(this)
      refreshLogButtons()
    }

    binding.sendLogButton.setOnClickListener {
      Logger.Companion.sendLog(this)
      refreshLogButtons()
    }
  }

  public override fun onResume() {
    super.onResume()
    refreshLogButtons()
  }

  private fun refreshLogButtons() {
    // The log is read again after each action, so a send or remove that empties it greys out both
    // buttons together.
    val hasLog = !Logger.Companion.isLogEmpty(this)
    binding.removeLogButton.isEnabled = hasLog
    binding.sendLogButton.isEnabled = hasLog
  }
}
