// Stand-in for React Native's ViewManager (see README): the app declares none.
package com.facebook.react.uimanager;

/**
 * Empty and not generic here, unlike React Native's ViewManager.
 */
public abstract class ViewManager {
}
