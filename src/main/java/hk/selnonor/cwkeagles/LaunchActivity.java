package hk.selnonor.cwkeagles;

import hk.ralteto.schoolinkdev.MainActivity;

/**
 * It extends MainActivity to show all its contents
 */
public class LaunchActivity extends MainActivity {

}
