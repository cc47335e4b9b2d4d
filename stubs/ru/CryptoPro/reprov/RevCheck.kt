/*
 * Stand-in for CryptoPro's revocation-check provider: registered by the app, called by no job.
 */
package ru.CryptoPro.reprov

import java.security.Provider

class RevCheck : Provider("RevCheck", "1.0", "CryptoPro RevCheck stand-in")
