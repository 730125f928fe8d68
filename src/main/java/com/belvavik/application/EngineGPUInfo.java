package com.belvavik.application;

/**
 * Compressed texture formats of the GPU as bit flags. A smaller flag is a preferred format, so the
 * downloader picks the smallest supported one.
 */
public class EngineGPUInfo
{
	public static final int TEXTURE_FORMAT_PVRTC = 0x1;
	public static final int TEXTURE_FORMAT_DXT = 0x2;
	public static final int TEXTURE_FORMAT_ATC = 0x4;
	public static final int TEXTURE_FORMAT_ETC1 = 0x8;

	private static final int[] FORMATS = { TEXTURE_FORMAT_PVRTC, TEXTURE_FORMAT_DXT, TEXTURE_FORMAT_ATC, TEXTURE_FORMAT_ETC1 };
	private static final String[] NAMES = { "pvrtc", "dxt", "atc", "etc1" };
	private static final String[] EXTENSIONS = { "GL_IMG_texture_compression_pvrtc", "GL_EXT_texture_compression_s3tc", "GL_AMD_compressed_ATC_texture", "GL_OES_compressed_ETC1_RGB8_texture" };

	private static int mTextureFormats;

	public static int getTextureFormats()
	{
		return mTextureFormats;
	}

	/**
	 * Records the formats whose extension appears in the GL_EXTENSIONS string.
	 */
	public static void setTextureFormatsFromExtensions(String extensions)
	{
		mTextureFormats = 0;
		for (int i = 0; i < FORMATS.length; i++)
		{
			if (extensions != null && (" " + extensions + " ").contains(" " + EXTENSIONS[i] + " "))
				mTextureFormats |= FORMATS[i];
		}
	}

	/**
	 * Returns 0 for a name that is no known format.
	 */
	public static int textureFormatFromString(String name)
	{
		for (int i = 0; i < NAMES.length; i++)
		{
			if (NAMES[i].equalsIgnoreCase(name))
				return FORMATS[i];
		}
		return 0;
	}

	public static String textureFormatToString(int format)
	{
		for (int i = 0; i < FORMATS.length; i++)
		{
			if (FORMATS[i] == format)
				return NAMES[i];
		}
		return "none";
	}

	public static String textureFormatsToString(int formats)
	{
		String result = "";
		for (int i = 0; i < FORMATS.length; i++)
		{
			if ((formats & FORMATS[i]) != 0)
				result += (result.length() == 0 ? "" : " ") + NAMES[i];
		}
		return result.length() == 0 ? "none" : result;
	}
}
