/*
 * Stand-in for CryptoPro's XML set-up: initialises Apache Santuario. No job signs XML.
 */
package ru.CryptoPro.JCPxml

object XmlInit {
    fun init() = org.apache.xml.security.Init.init()
}
