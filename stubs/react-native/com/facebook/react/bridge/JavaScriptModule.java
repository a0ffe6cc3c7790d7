// Stand-in for React Native's JavaScriptModule (see README): a module of the JavaScript side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
