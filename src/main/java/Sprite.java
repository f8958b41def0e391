// 精灵类（用于碰撞检测）
// 封装了MagicEffect动画精灵，提供碰撞检测功能
public final class Sprite {

    /**
     * offsetX and offsetY are added to the frame's own coordinates in collides, which shifts the
     * hit box without moving the sheet; both default to 0.
     */
    int offsetX;        // X偏移量
    int offsetY;        // Y偏移量
    int frameWidth;     // 当前帧宽度
    /**
     * Set to true by the constructor; while it is false, collides reports no hit.
     */
    boolean active;     // 是否激活
    MagicEffect sheet;  // 动画精灵

    // 构造函数
    // source - 源魔法效果
    // startFrame - 起始帧
    public Sprite(MagicEffect source, int startFrame) {
        // 克隆源动画
        this.sheet = new MagicEffect(source);
        // The copy is placed at the origin, set to the start frame and reset to animation step 0,
        // and then frame 0's width is cached.
        this.sheet.setPosition(0, 0);
        this.sheet.setFrame(startFrame);
        this.sheet.setAnimation(0);
        this.frameWidth = this.sheet.getFrameWidth(0);
        this.sheet.getFrameHeight(0);
        this.active = true;
    }

    // 设置精灵帧
    // frameIndex - 帧索引
    public final void setFrame(int frameIndex) {
        // The animation is restarted only when the frame actually changes, so calling this every
        // tick with the same index does not keep resetting it.
        if (this.sheet.currentFrame != frameIndex) {
            this.sheet.setFrame(frameIndex);
            this.sheet.setAnimation(0);
        }
    }

    // 碰撞检测
    // x - 敌方X坐标
    // y - 敌方Y坐标
    // enemy - 敌方Npc
    // frameIndex - 己方帧索引
    // 返回: true=碰撞, false=未碰撞
    public final boolean collides(int x, int y, Npc enemy, int frameIndex) {
        // Any exception raised while reading frame bounds or the enemy's size, including a null
        // enemy, is treated as no collision.
        try {
            // 获取己方帧的边界
            int myX = this.sheet.getFrameX(frameIndex);
            int myY = this.sheet.getFrameY(frameIndex);
            int myW = this.sheet.getFrameWidth(frameIndex);
            int myH = this.sheet.getFrameHeight(frameIndex);

            // The bounds are read before this check, so for an inactive sprite an exception there
            // still ends in false.
            if (!this.active) {
                return false;
            }

            // 碰撞检测：AABB（轴对齐包围盒）
            // 如果两个矩形没有交集，则不碰撞
            if (myX + this.offsetX < x + enemy.width &&
                myX + myW + this.offsetX > x &&
                myY + this.offsetY < y + enemy.height &&
                myY + myH + this.offsetY > y) {
                // Example: frame x=10, w=20 and offsetX=5 span 15 to 35; an enemy at x=30 with
                // width 10 spans 30 to 40, and since 15<40 and 35>30 the boxes overlap. The
                // comparisons are strict, so edges that only touch do not count.
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
