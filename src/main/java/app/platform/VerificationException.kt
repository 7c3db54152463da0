package app.platform

/** An update APK failed its checks; the message says which, and reaches Dart as verify_failed. */
class VerificationException(message: String) : Exception(message)
