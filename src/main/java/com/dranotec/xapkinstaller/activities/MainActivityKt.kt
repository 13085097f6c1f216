@file:JvmName("MainActivityKt")

package com.dranotec.xapkinstaller.activities

//for callback intent
const val ACTION_INSTALL_STATUS = "com.dranotec.xapkinstaller.MainActivity.INSTALL_STATUS"
const val EXTRA_PACKAGE_NAME = "com.dranotec.xapkinstaller.MainActivity.EXTRA_PACKAGE_NAME"
const val EXTRA_URI = "com.dranotec.xapkinstaller.MainActivity.EXTRA_URI"
