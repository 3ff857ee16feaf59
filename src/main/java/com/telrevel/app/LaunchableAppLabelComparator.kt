/*
 * Orders app choices by label, ignoring case by lowercasing under the default locale.
 */
package com.telrevel.app

import com.telrevel.app.MainActivity.AppChoice
import java.util.Locale

class LaunchableAppLabelComparator : Comparator<AppChoice> {

    // Plain code-unit comparison, so accented letters sort after z.
    override fun compare(a: AppChoice, b: AppChoice): Int =
        a.label.lowercase(Locale.getDefault()).compareTo(b.label.lowercase(Locale.getDefault()))
}
