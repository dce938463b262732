/*
 * native-lib: gives each screen its endpoint as "HOST:PORT:PATH" (see shared/api.md).
 * SERVER_HOST and SERVER_PORT are build settings (Maven's server.host and server.port).
 */
#include <jni.h>

#ifndef SERVER_HOST
#define SERVER_HOST "127.0.0.1"
#endif
#ifndef SERVER_PORT
#define SERVER_PORT "8000"
#endif

#define ENDPOINT(cls, method, path)                                                   \
    JNIEXPORT jstring JNICALL Java_com_selnevel_app_##cls##_##method(JNIEnv *env, jobject self) { \
        (void) self;                                                                  \
        return (*env)->NewStringUTF(env, SERVER_HOST ":" SERVER_PORT ":" path);      \
    }

ENDPOINT(auth_step_LoginActivity, login, "api/login")
ENDPOINT(auth_step_ProfilePictureActivity, register, "api/register")
ENDPOINT(extras_DrivePurchase, data, "api/user")
ENDPOINT(extras_DrivePurchase, drivePurchase, "api/drive/buy")
ENDPOINT(fragments_BkashDashboardFragment, data, "api/user")
ENDPOINT(fragments_BkashDashboardFragment, offers, "api/offers")
ENDPOINT(fragments_BkashDashboardFragment, videos, "api/videos")
ENDPOINT(fragments_BkashDashboardFragment, exchangeRates, "api/exchange-rates")
ENDPOINT(addmoney_AddMoney, mobileGateways, "api/gateways/mobile")
ENDPOINT(addmoney_ManualAddMoney, bankGateways, "api/gateways/bank")
ENDPOINT(addmoney_AddmoneyActivity, mBankAddMoneyRequest, "api/add-money")
ENDPOINT(addmoney_AutoAddMoney, getKey, "api/autopay/key")
ENDPOINT(addmoney_AutoAddMoney, autoAddMoney, "api/add-money/auto")
ENDPOINT(fragments_HistoryFragment, histories, "api/histories")
ENDPOINT(screens_History, histories, "api/histories")
ENDPOINT(screens_SendMoney, sendMoney, "api/send-money")
ENDPOINT(screens_Recharge, rechargeRequest, "api/recharge")
ENDPOINT(screens_GlobalRecharge, loadRecharges, "api/global-operators")
ENDPOINT(screens_GlobalRecharge, globalTopupRequest, "api/global-recharge")
ENDPOINT(screens_BankTransfer, loadBanks, "api/banks")
ENDPOINT(screens_BankTransfer, bankTransfer, "api/bank-transfer")
ENDPOINT(screens_MobileBanking, mBankTransfer, "api/mobile-banking")
ENDPOINT(screens_RemittanceActivity, loadRemittance, "api/remittance/banks")
ENDPOINT(screens_RemittanceActivity, sendRemittance, "api/remittance")
ENDPOINT(drive_DrivePage, drivePackages, "api/drive/packages")
ENDPOINT(screens_LoanActivity, basic, "api/loan/basic")
ENDPOINT(screens_LoanActivity, loanApplication, "api/loans")
ENDPOINT(screens_LoanRecordsActivity, getAllRecords, "api/loans")
ENDPOINT(screens_InstallmentsActivity, installments, "api/installments")
ENDPOINT(screens_AddUser, createAccountTwo, "api/users")
ENDPOINT(screens_MyUser, myUsers, "api/users")
ENDPOINT(screens_ChatActivity, admins, "api/admins")
ENDPOINT(screens_MessageActivity, sendMessage, "api/messages")
ENDPOINT(screens_MessageActivity, getAllMessages, "api/messages/")
