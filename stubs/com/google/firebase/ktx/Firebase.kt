// Stand-in for Firebase KTX's Firebase entry point, the receiver of `Firebase.firestore`.
package com.google.firebase.ktx

object Firebase
