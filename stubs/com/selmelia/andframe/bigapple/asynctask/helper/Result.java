/* Stand-in for the maker's Android framework (bigapple, not served by any registry): outcome holder of a task. */
package com.selmelia.andframe.bigapple.asynctask.helper;

/**
 * 任务结果：是否成功、提示信息和结果值。
 *
 * @param <T> 结果值的类型
 */
public class Result<T> {

    private final boolean success;
    private final String message;
    private final T value;

    public Result(boolean success, String message, T value) {
        this.success = success;
        this.message = message;
        this.value = value;
    }

    public Result(boolean success, String message) {
        this(success, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getValue() {
        return value;
    }
}
