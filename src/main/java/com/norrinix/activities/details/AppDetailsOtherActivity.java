/*
 * Inherits every details-screen behavior from AppDetailsActivity unchanged, adding nothing.
 */
package com.norrinix.activities.details;

public class AppDetailsOtherActivity extends  AppDetailsActivity{

}
