/*
 * Each read of packages builds a new list holding a new MainReactPackage, so adding to one list
 * never changes a later read.
 */
package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * What React Native's autolinking generates in a Gradle build: the packages of the linked native
 * libraries. None but React Native's own main package is linked.
 */
class PackageList(reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage())
}
