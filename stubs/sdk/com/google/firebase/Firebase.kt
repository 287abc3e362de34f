// Stand-in for the Firebase SDK entry point (its work is Google's cloud service): only the
// object that the `Firebase.crashlytics` extension hangs on.
package com.google.firebase

object Firebase
