/*
 * Stand-in for CryptoPro's XML signature provider named XMLDSig: registered by the app, called by no job.
 */
package ru.CryptoPro.JCPxml.dsig.internal.dom

import java.security.Provider

/**
 * This stub registers no services, so an XMLSignatureFactory asked of this provider is not found,
 * unlike CryptoPro's XMLDSig provider, which serves one.
 */
class XMLDSigRI : Provider("XMLDSig", "1.0", "CryptoPro XMLDSig stand-in")
