// Stand-in for Mindbox's Firebase push provider: the marker that tells the Mindbox stand-in the
// token is an FCM token.
package cloud.mindbox.mindbox_firebase

import cloud.mindbox.mobile_sdk.MindboxPushService

object MindboxFirebase : MindboxPushService
