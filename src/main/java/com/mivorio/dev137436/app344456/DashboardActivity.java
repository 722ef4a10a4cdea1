package com.mivorio.dev137436.app344456;

/**
 * The base of the dashboard screens: a MivorioActivity.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
