package ae.mivovio.staysafe.stayathome.model.systemstate

interface SystemStateCallback {
    /**
     * source is whoever raised the event.
     */
    fun onStateChanged(source: Any, eventName: String, workStatus: SystemState.WorkStatus, preparednessLevel: SystemState.PreparednessLevel)
}
