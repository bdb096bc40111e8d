package ae.mivovio.staysafe.stayathome.subsystems.pttsubsystem.model

import android.content.Context

// Instantiates the WellaNor client and returns it
internal suspend fun instantiateWellaNorClient(context: Context) =
    PttModel.instantiateWellaNor(context)
