package ble

import app.crypto.ScannedDevice
import java.util.Comparator

/**
 * Comparator for comparing devices by signal level, highest level first.
 */
class SignalLevelComparator<T> : Comparator<T> {

  /**
   * Compares devices by signal level.
   * @param reference Reference device.
   * @param candidate Hypothesis device.
   * @return Negative, zero or positive value indicating that candidate is less, equal or more favorable than reference, respectively.
   */
  override fun compare(reference: T, candidate: T): Int {
    return compareValues(
      (candidate as ScannedDevice).signalTracker.smoothedRssi,
      (reference as ScannedDevice).signalTracker.smoothedRssi
    )
  }
}
