/* Stand-in for the Amazon in-app purchasing SDK (not the real library). */
package com.amazon.inapp.purchasing;

import java.util.Set;

/** One page of purchase updates; isMore tells whether another follows from getOffset(). */
public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final String mRequestId;
	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;
	private final boolean mIsMore;
	private final Offset mOffset;

	public PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
			Set<String> revokedSkus, boolean isMore, Offset offset) {
		mRequestId = requestId;
		mStatus = status;
		mReceipts = receipts;
		mRevokedSkus = revokedSkus;
		mIsMore = isMore;
		mOffset = offset;
	}

	public String getRequestId() { return mRequestId; }
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return mStatus; }
	public Set<Receipt> getReceipts() { return mReceipts; }
	public Set<String> getRevokedSkus() { return mRevokedSkus; }
	public boolean isMore() { return mIsMore; }
	public Offset getOffset() { return mOffset; }
}
