// Stands in for Firebase Firestore's Exclude (not served): marks a member that is not a document field (the stand-in maps fields only, so marked methods are never mapped).
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Exclude
