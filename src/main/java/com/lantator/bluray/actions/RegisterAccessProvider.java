/*
 * Defines the register names that the VirtualMachine sends to a provider instead of keeping in its
 * own variable table, plus the get and set calls that the provider carries out. Each name begins
 * with "$". Besides the fixed names, there are two prefixes for numbered registers.
 */
package com.lantator.bluray.actions;

public interface RegisterAccessProvider {
    static public final String PRIMARY_AUDIO_STREAM  = "$primaryAudioStream";
    static public final String SECONDARY_AUDIO_STREAM = "$secondaryAudioStream";
    static public final String SECONDARY_AUDIO_ENABLED = "$secondaryAudioEnabled";
    static public final String SUBTITLE_STREAM = "$subtitleStream";  
    static public final String SUBTITLING = "$subtitling";
    static public final String CURRENT_LANGUAGE = "$language";
    static public final String CURRENT_PROFILE = "$profile";
    
    static public final String PLAYER_PROFILE = "$playerProfile";
    static public final String CURRENT_CHAPTER = "$currentChapter";
    static public final String CURRENT_ANGLE = "$currentAngle";
    static public final String CURRENT_PLAYLIST = "$currentPlaylist";
    static public final String PLAYER_HAS_PIP = "$playerHasPIP"; // Does this player have Picture In Picture? True or False.
    static public final String PLAYER_HAS_BDLIVE = "$playerHasBdlive";
    static public final String PIP_VISIBLE = "$pipDisplayOn";
    static public final String CURRENT_AUDIO_LANG = "$audioLanguage";
    static public final String CURRENT_SUBTITLE_LANG = "$subtitleLanguage";
    static public final String PLAYER_NAME = "$playerName";
    static public final String CURRENT_TITLE = "$currentTitle";
    static public final String PLAYER_MENU_LANGUAGE = "$playerMenuLanguage";
    static public final String PRIMARY_AUDIO_STREAM_LANG = "$primaryAudioStreamLanguage";
    static public final String SECONDARY_AUDIO_STREAM_LANG = "$secondaryAudioStreamLanguage";
    static public final String SUBTITLE_STREAM_LANG = "$subtitleStreamLanguage";
    /**
     * A numbered register is a prefix followed by an integer, such as "$gpr12". VirtualMachine
     * reads the number from character 4 onward, which depends on both prefixes being four
     * characters long.
     */
    static public final String GPR = "$gpr"; // Prefix of numbered general purpose registers
    static public final String PSR = "$psr"; // Prefix of numbered player status registers
    
    /**
     * Only names in this array, plus the numbered GPR and PSR forms, are treated as registers. A
     * new constant that is left out of this array is stored as an ordinary custom variable
     * instead. The order of the array does not matter, because it is only searched for membership.
     */
    static public final String REGISTERS[] = {PRIMARY_AUDIO_STREAM,
        SECONDARY_AUDIO_STREAM,
        SECONDARY_AUDIO_ENABLED,
        SUBTITLE_STREAM,
        SUBTITLING,
        CURRENT_LANGUAGE,
        CURRENT_PROFILE,
        CURRENT_CHAPTER,
        CURRENT_ANGLE,
        CURRENT_PLAYLIST,
        PLAYER_HAS_PIP,
        PLAYER_HAS_BDLIVE,
        PIP_VISIBLE,
        PLAYER_PROFILE,
        CURRENT_AUDIO_LANG,
        CURRENT_SUBTITLE_LANG,
        PLAYER_NAME,
        CURRENT_TITLE,
        PLAYER_MENU_LANGUAGE,
        PRIMARY_AUDIO_STREAM_LANG,
        SECONDARY_AUDIO_STREAM_LANG,
        SUBTITLE_STREAM_LANG
      };
    
    /**
     * VirtualMachine joins the result with "", so a null return reaches scripts as the text
     * "null".
     */
    public String getRegisterValue(String name);
    /**
     * VirtualMachine passes "" in place of null and ignores any exception thrown here.
     */
    public void setRegisterValue(String register, String value);
}
