// 按键状态管理类
public final class KeyState {

    // 是否已初始化
    static boolean initialized = false;
    // 按键状态数组
    static int[] keyStates = null;

    // 初始化按键状态数组
    static void initKeyStates() {
        // Builds a fresh 127-slot array (indices 0 to 126), each explicitly set to 0, replacing
        // any earlier array.
        keyStates = new int[127];
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = 0;
        }
    }
}
