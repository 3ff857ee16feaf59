package com.telrevel.app

import android.app.Activity

class MainActivity : Activity() {
    data class AppChoice(val label: String, val packageName: String)
}
