/*
 * Empty subclass of FirebaseInstanceIdService; all token handling is inherited unchanged.
 */
package hk.ralteto.schoolinkdev.push.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class GcmIDListenerService extends FirebaseInstanceIdService{
}
