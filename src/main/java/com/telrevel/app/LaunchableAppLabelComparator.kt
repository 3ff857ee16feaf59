/*
 * Orders app choices by label, ignoring case by lowercasing under the default locale.
 */
package com.telrevel.app

import com.telrevel.app.MainActivity.AppChoice
import java.util.Locale

class LaunchableAppLabelComparator : Comparator<AppChoice> {

    override fun compare(a: AppChoice, b: AppChoice): Int {

        val al = a.label.lowercase(
            Locale.getDefault()
        )

        val bl = b.label.lowercase(
            Locale.getDefault()
        )

        // Plain code-unit comparison, so accented letters sort after z.
        return al.compareTo(bl)
    }
}
