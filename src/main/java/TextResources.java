/**
 * Holds fixed strings in static arrays that are filled once when the class loads: three status
 * names, four loading-step messages, and a config byte array.
 */
final class TextResources {

   public static final String[] statusNames;
   public static final String[] loadingSteps;

   public static final byte[] config;
   
   static {
      String[] sampleText = {
         "你好。",
         "有时间么？可以和你聊聊吗？",
         "你好，很高兴可以和你成为朋友。",
         "你多大了？是男生还是女生？",
         "你是用手机聊吗？",
         "为什么不说话？",
         "你的名字好特别，是什么意思呢？",
         "可以给我你的电话号码吗？",
         "回头再聊，我正开车呢。",
         "这么晚了，还不睡？"
      };
      statusNames = new String[]{"在线", "忙碌", "隐身"};
      loadingSteps = new String[]{"登录导航服务器...", "初始化...", "检查版本...", "登录..."};
      String[] sampleLabel = {
         "值越大，请求的时间间隔越长，默认值为5秒。",
         "不要自动刷新，手动按数字0键刷新",
         "5秒刷新一次",
         "15秒刷新一次",
         "30秒刷新一次",
         "50秒刷新一次",
         "100秒刷新一次"
      };

      byte[] db = {
         -2, 1, -3, 30,
         60, 0x08, 63, 0x08, 66, 0x08,
         69, 0x08, 72, 0x08, 75, 0x08
      };
      // config refers to this same array, so a write through it changes the shared table.
      config = db;
   }
}
