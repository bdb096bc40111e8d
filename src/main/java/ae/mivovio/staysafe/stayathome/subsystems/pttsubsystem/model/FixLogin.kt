package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

/**
 * Logs out, then in; the result comes only from isAlreadyLoggedIn afterwards.
 */
private suspend fun fixLogin(model: PttModel): Boolean {
    try {
        PttModel.safeVlInstance()?.logout()
    } catch (e: java.lang.Exception) {
        // a failed logout is ignored, the login is attempted anyway
    }
    try {
        model.login()
    } catch (e: java.lang.Exception) {
        // the result is taken from the login state below
    }
    return model.isAlreadyLoggedIn()
}
