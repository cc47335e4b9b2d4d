/*
 * Stand-in for CryptoPro's resolver of document ids: resolves a same-document reference "#id" to the
 * element of that id, for Apache Santuario. No job signs XML.
 */
package ru.CryptoPro.JCPxml.utility

import org.apache.xml.security.signature.XMLSignatureInput
import org.apache.xml.security.utils.resolver.ResourceResolverContext
import org.apache.xml.security.utils.resolver.ResourceResolverException
import org.apache.xml.security.utils.resolver.ResourceResolverSpi

class DocumentIdResolver : ResourceResolverSpi() {
    override fun engineCanResolveURI(context: ResourceResolverContext) =
        context.uriToResolve?.startsWith("#") == true

    override fun engineResolveURI(context: ResourceResolverContext): XMLSignatureInput {
        val element = context.attr?.ownerDocument?.getElementById(context.uriToResolve.substring(1))
            ?: throw ResourceResolverException("No element of id ${context.uriToResolve}", context.uriToResolve, context.baseUri)
        return XMLSignatureInput(element).apply { sourceURI = context.baseUri }
    }
}
