/*
 * Enumerates the camera positions video code can refer to: front, rear or other.
 */
package ae.mivovio.staysafe.stayathome.controllers.videocontroller

enum class CameraId { OTHER, FRONT, REAR }
