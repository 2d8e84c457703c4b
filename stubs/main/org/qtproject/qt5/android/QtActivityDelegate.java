// Stand-in for Qt for Android's Java part (not served): the activity delegate of the Qt engine host.
// The engine host is absent, so the delegate carries no methods; CFxApplication only keeps and
// casts it.
package org.qtproject.qt5.android;

public class QtActivityDelegate
{
}
