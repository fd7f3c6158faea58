/*
 * Plain holder pairing a folio descriptor with a download-complete nonce.
 */
package ch.lorleto.cr7_01.distribution;

import ch.lorleto.cr7_01.model.vo.FolioDescriptor;

public class EntitlementVerificationResponse {
   public FolioDescriptor folioDescriptor;
   public String downloadCompleteNonce;
}
