package com.zalrebex.lockonwhistle;

import android.app.admin.DeviceAdminReceiver;

// Device admin receiver: the force-lock policy lets the service lock the phone
public class MyAdmin extends DeviceAdminReceiver {
}
