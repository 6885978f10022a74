/*
 * Fixed Turkish texts for the account deletion confirmation, the cloud sync consent dialog and the
 * missing-account warning.
 */
package com.dorvizo.moodmusic

/** Texts of the root screen's dialogs; MoodText shows them in English through AndroidCopy. */
object AppStrings {
    /**
     * Each value is also the key that localize looks up in AndroidCopy, so changing the Turkish
     * wording needs a matching key there or the English form is lost.
     */
    const val accountDeletionConfirmTitle = "Hesabı ve verileri sil"
    const val accountDeletionConfirmMessage =
        "Hesabın, buluttaki ölçümlerin ve bu cihazdaki kayıtların kalıcı olarak silinir. Bu işlem geri alınamaz."
    const val cancel = "Vazgeç"
    const val cloudConsentTitle = "Hesabın bulutla eşitlenir"
    const val cloudConsentMessage =
        "Kabulden önce hiçbir mod veya sağlık kaydı yüklenmez. Veriler reklam için kullanılmaz ve hesabını sildiğinde buluttan da silinir."
    const val missingAccountWarning =
        "Ölçümler hesabına özel saklanır. Üyeliksiz kayıtlar bu hesaba otomatik taşınmaz."
    const val cloudConsentConfirm = "Kabul et ve devam et"
}
