/*
 * Lists the screen kinds an activity can be opened as; ScreenActivity shows a ProfileFragment for
 * Profile and hands any other type to its ScreenListFragment as the view type.
 */
package com.belsavik.mobilebenefits;

/**
 * The kinds of screen the app opens; the server names them by these constants' names.
 */
public enum ScreenType {
    Generic,
    Profile,
    PostLoginResources,
    Html,
    /**
     * Its name goes into the extras:viewType extra when a form opens the organizer to attach a
     * receipt.
     */
    ReceiptOrganizer,
    ScanEligible,
    HsaInvestments,
    BankAccounts,
    BankInstitutionInformation,
    ContactUs,
    DebitCardList,
    HsaContributionDisclaimer,
    HsaDistributionDisclaimer,
    RepaymentDisclaimer,
    InvestmentsOneTimeTransferBuyCurrentElectionsDisclaimer,
    InvestmentsOneTimeTransferBuyCustomDisclaimer,
    InvestmentsOneTimeTransferSellCurrentElectionsDisclaimer,
    InvestmentsOneTimeTransferSellCustomDisclaimer,
    InvestmentsRealignAndUpdateDisclaimer,
    InvestmentsRealignDisclaimer,
    InvestmentsTransferDollarToDollarDisclaimer,
    InvestmentsTransferDollarToPercentDisclaimer,
    InvestmentsTransferPercentToPercentDisclaimer
}
