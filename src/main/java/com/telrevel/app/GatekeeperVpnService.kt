package com.telrevel.app

import android.net.VpnService

class GatekeeperVpnService : VpnService()
