/*
 * Defines the fixed, ordered list of eight emotion families. Each family pairs a "v2_"-prefixed
 * key, a Turkish title and a Turkish one-sentence description with the ManualEmotion values
 * grouped under it.
 */
package com.dorvizo.moodmusic.core

/**
 * Families keep list order, and so do the emotions within each family. Group sizes run 5, 5, 5, 5,
 * 6, 7, 3 and 2, for 38 emotions in all. No emotion appears in two families, so each listed
 * emotion maps back to exactly one family.
 */
val emotionFamilies = listOf(
    EmotionFamily("v2_joy", "Neşe", "Keyfim yerinde; seviniyor, eğleniyor veya heyecan duyuyorum.",
        listOf(ManualEmotion.HAPPY, ManualEmotion.JOYFUL, ManualEmotion.AMUSED, ManualEmotion.EXCITED, ManualEmotion.GRATEFUL)),
    EmotionFamily("v2_ease", "Huzur", "İçim rahat; sakin, rahatlamış veya hâlimden memnunum.",
        listOf(ManualEmotion.CALM, ManualEmotion.PEACEFUL, ManualEmotion.RELIEVED, ManualEmotion.CONTENT, ManualEmotion.SATISFIED)),
    EmotionFamily("v2_confidence", "Özgüven", "Kendime güveniyor, cesaret, umut veya tutku hissediyorum.",
        listOf(ManualEmotion.CONFIDENT, ManualEmotion.BRAVE, ManualEmotion.PROUD, ManualEmotion.HOPEFUL, ManualEmotion.PASSIONATE)),
    EmotionFamily("v2_concern", "Kaygı", "Bir şey beni endişelendiriyor, korkutuyor veya baskı altında bırakıyor.",
        listOf(ManualEmotion.WORRIED, ManualEmotion.ANXIOUS, ManualEmotion.SCARED, ManualEmotion.STRESSED, ManualEmotion.OVERWHELMED)),
    EmotionFamily("v2_reaction", "Gerilim", "Bir duruma ya da ilişkiye karşı rahatsızlık, öfke veya kıskançlık duyuyorum.",
        listOf(ManualEmotion.ANNOYED, ManualEmotion.IRRITATED, ManualEmotion.ANGRY, ManualEmotion.FRUSTRATED, ManualEmotion.DISGUSTED, ManualEmotion.JEALOUS)),
    EmotionFamily("v2_sorrow", "Hüzün", "Üzgün veya kırgın olabilirim; tükenmişlik ve kayıtsızlık da burada ayrı seçeneklerdir.",
        listOf(ManualEmotion.SAD, ManualEmotion.LONELY, ManualEmotion.DISAPPOINTED, ManualEmotion.DISCOURAGED,
            ManualEmotion.HOPELESS, ManualEmotion.DRAINED, ManualEmotion.INDIFFERENT)),
    EmotionFamily("v2_self", "İç çatışma", "Kendi davranışımla veya başkalarının beni nasıl gördüğüyle ilgili zorlanıyorum.",
        listOf(ManualEmotion.GUILTY, ManualEmotion.ASHAMED, ManualEmotion.EMBARRASSED)),
    EmotionFamily("v2_wonder", "Şaşkınlık", "Beklemediğim bir şey oldu; şaşırdım veya hayran kaldım.",
        listOf(ManualEmotion.SURPRISED, ManualEmotion.AMAZED))
)
