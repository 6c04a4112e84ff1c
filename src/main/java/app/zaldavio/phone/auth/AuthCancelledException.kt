package app.zaldavio.phone.auth

/** Thrown by [CustomTabsAuthLauncher.present] when the sign-in ends without
 *  a redirect (user cancel or timeout), and used to fail a pending sign-in
 *  in [OAuthRedirectBus.cancel]. */
class AuthCancelledException : Exception("Sign-in cancelled")
