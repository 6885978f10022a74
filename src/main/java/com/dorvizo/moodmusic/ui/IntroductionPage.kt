/*
 * Defines the onboarding pages in display order, each with a short eyebrow label, a title split
 * over two lines by \n, and a detail paragraph, all written in Turkish. visible picks which pages
 * apply to the chosen measurement provider.
 */
package com.dorvizo.moodmusic.ui

import com.dorvizo.moodmusic.core.MeasurementProvider

/**
 * The page text is stored as constant arguments, so changing the wording means editing these
 * entries.
 */
enum class IntroductionPage(
    val eyebrow: String,
    val title: String,
    val detail: String
) {
    AWARENESS("KENDİNE KULAK VER", "Önce sen.\nSonra müziğin.", "Nasıl hissettiğini belirt. MoodMusic, duygu ve enerji profillerine göre sana bir müzik akışı hazırlasın."),
    APPEARANCE("SENİN RENGİN", "Sana iyi gelen\nbir görünüm.", "Açık veya koyu. Pembe veya mavi. Seçtiğin ton, bütün uygulamaya eşlik eder."),
    DEVICE("SENİN RİTMİN", "Saatle ya da\nsadece seninle.", "Saat kullanmak zorunda değilsin. Duygunu, bedenini ve enerjini dokunarak da belirtebilirsin."),
    HEALTH("İZİN SENDE", "Sağlık verilerin,\nsenin kontrolünde.", "Saatinin sağlık uygulaması Health Connect'e veri aktarabiliyorsa mevcut sinyalleri kullanabiliriz. Her cihaz aynı verileri sağlamaz."),
    MUSIC("AKIŞINI SEÇ", "Dengelen.\nYa da moduna eşleş.", "Stabilizasyon daha dengeli bir yöne ilerler. Modumla eşleş, şu anki duyguna ve enerjine eşlik eder."),
    LIBRARY("MÜZİK ZEVKİN", "Dinlediklerinden\nsana özel bir akış.", "Hazır şarkı havuzuyla başlayabilirsin. Dinleme geçmişini Verilerim bölümünden eklediğinde öneriler kendi müzik zevkine de yaklaşır."),
    PLAYER("SON BİR DOKUNUŞ", "Müziği nerede\naçalım?", "Bir varsayılan servis seç. Başlat düğmesi, hazırlanan şarkıları seçtiğin serviste açsın.");

    companion object {
        /**
         * Keeps the declaration order but drops HEALTH when the provider is MANUAL, so a manual
         * user sees six of the seven pages.
         */
        fun visible(provider: MeasurementProvider): List<IntroductionPage> = entries.filterNot {
            it == HEALTH && provider == MeasurementProvider.MANUAL
        }
    }
}
