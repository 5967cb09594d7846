package com.elrador.local.server.pushnotifications;

/**
 * Declares no members, so it carries no state or behavior.
 */
class PushNotification$1 {}
