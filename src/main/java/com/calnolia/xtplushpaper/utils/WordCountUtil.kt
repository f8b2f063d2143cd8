/*
 * Counts the words in a file by choosing a strategy from its lowercased extension. Plain text,
 * HTML and CSV/XML/JSON files are read as UTF-8, one line at a time. HTML lines lose their tags
 * and structured lines lose their markup characters, then each line goes to the shared counter
 * `countWordsInText`, and the per-line results are added up. PDF and Word files are not read;
 * their count is estimated from the byte size. Each path returns a WordCountResult with a count
 * and a description, and caught exceptions become a zero count with a reason.
 */
package com.calnolia.xtplushpaper.utils

import java.io.BufferedReader
import java.io.File

/**
 * 字数统计工具类
 * 支持多种文件类型的字数统计
 */
object WordCountUtil {
    
    /**
     * Tag passed to every Logger call in this object.
     */
    private const val tag = "WordCountUtil"
    
    /**
     * 统计文件字数
     * @param file 要统计的文件
     * @return 字数统计结果
     */
    fun countWords(file: File): WordCountResult {
        return try {
            // This early return leaves countWords directly from inside the try, so a missing file
            // never reaches the extension dispatch.
            if (!file.exists()) {
                Logger.w(tag, "文件不存在: ${file.absolutePath}")
                return WordCountResult(0, "文件不存在")
            }
            
            // The name is lowercased first, so "Notes.TXT" yields "txt". A name with no usable
            // extension yields "", which falls to the else branch.
            val fileName = file.name.lowercase()
            val extension = getFileExtension(fileName)
            
            when (extension) {
                "txt", "markdown", "md" -> countTextFileWords(file)
                "pdf" -> countPdfWords(file)
                "doc", "docx" -> countWordDocumentWords(file)
                "html", "htm" -> countHtmlWords(file)
                "csv", "xml", "json" -> countStructuredFileWords(file)
                else -> {
                    // Unknown extensions, including the empty one, are read as UTF-8 text.
                    Logger.d(tag, "未知文件类型，尝试按文本文件处理: $fileName")
                    countTextFileWords(file)
                }
            }
        } catch (e: Exception) {
            // Catches exceptions that escape the dispatched counters, such as those from the
            // estimate methods, and reports zero with the exception message.
            Logger.e(tag, "统计文件字数失败: ${file.name}", e)
            WordCountResult(0, "统计失败: ${e.message}")
        }
    }
    
    /**
     * 统计文本文件字数
     * 对于大文件优化：使用流式读取，避免内存溢出
     */
    private fun countTextFileWords(file: File): WordCountResult {
        var reader: BufferedReader? = null
        return try {
            // Integer division truncates, so 105,906,176 bytes (101 MiB) gives 101 and a warning,
            // while 105,000,000 bytes gives 100 and no warning.
            val fileSizeMB = file.length() / (1024 * 1024)
            // 如果文件超过100MB，给出警告但继续处理
            if (fileSizeMB > 100) {
                Logger.w(tag, "文件较大 (${fileSizeMB}MB)，字数统计可能需要较长时间: ${file.name}")
            }
            
            // The total is a Long, because it is a sum of per-line counts over files that may have
            // millions of lines.
            var wordCount = 0L
            var lineCount = 0
            
            // 使用8KB缓冲区
            reader = file.bufferedReader(Charsets.UTF_8, 8192)
            var line: String?
            
            while (reader.readLine().also { line = it } != null) {
                val lineContent = line ?: continue
                wordCount += countWordsInText(lineContent)
                lineCount++
                
                // 每处理10000行输出一次进度（对于大文件）
                if (lineCount % 10000 == 0) {
                    // Logged once every 10,000 lines, when lineCount is an exact multiple.
                    Logger.d(tag, "字数统计进度: 已处理 $lineCount 行，当前累计 $wordCount 字")
                }
            }
            
            Logger.d(tag, "文本文件字数统计: ${file.name} = $wordCount 字 (共 $lineCount 行)")
            WordCountResult(wordCount, "文本文件")
        } catch (e: OutOfMemoryError) {
            Logger.e(tag, "字数统计OOM异常（文件可能过大）: ${file.name}", e)
            WordCountResult(0, "文件过大，无法统计")
        } catch (e: Exception) {
            Logger.e(tag, "读取文本文件失败: ${file.name}", e)
            WordCountResult(0, "读取失败")
        } finally {
            // 确保资源释放
            reader?.let {
                // Closing in finally releases the reader on success and on failure. A close
                // failure is only logged and does not change the result already chosen.
                try {
                    it.close()
                } catch (e: Exception) {
                    Logger.w(tag, "关闭文件流异常: ${e.message}")
                }
            }
        }
    }
    
    /**
     * 统计PDF文件字数
     * 按文件大小返回估算值
     */
    private fun countPdfWords(file: File): WordCountResult {
        // The estimate assumes about 1000 bytes per word, so a 250,000-byte PDF reports 250.
        val estimatedWords = (file.length() / 1000).toInt() // 粗略估算
        Logger.d(tag, "PDF文件字数估算: ${file.name} ≈ $estimatedWords 字")
        return WordCountResult(estimatedWords.toLong(), "PDF文件（估算）")
    }
    
    /**
     * 统计Word文档字数
     * 按文件大小返回估算值
     */
    private fun countWordDocumentWords(file: File): WordCountResult {
        // The estimate assumes about 500 bytes per word, so a 250,000-byte document reports 500.
        val estimatedWords = (file.length() / 500).toInt() // 粗略估算
        Logger.d(tag, "Word文档字数估算: ${file.name} ≈ $estimatedWords 字")
        return WordCountResult(estimatedWords.toLong(), "Word文档（估算）")
    }
    
    /**
     * 统计HTML文件字数
     * 对于大文件优化：使用流式读取，避免内存溢出
     */
    private fun countHtmlWords(file: File): WordCountResult {
        var reader: BufferedReader? = null
        return try {
            val fileSizeMB = file.length() / (1024 * 1024)
            // 如果文件超过100MB，给出警告但继续处理
            if (fileSizeMB > 100) {
                Logger.w(tag, "HTML文件较大 (${fileSizeMB}MB)，字数统计可能需要较长时间: ${file.name}")
            }
            
            var wordCount = 0L
            var lineCount = 0
            
            // 使用8KB缓冲区
            reader = file.bufferedReader(Charsets.UTF_8, 8192)
            var line: String?
            
            while (reader.readLine().also { line = it } != null) {
                // Each line loses its <...> spans before counting, so "<p>你好</p>" leaves "你好",
                // which counts as 2. A tag that opens on one line and closes on the next is not
                // matched, so its pieces are counted as text.
                val lineContent = line ?: continue
                // 移除HTML标签（简单实现，去除<>及其内容）
                val textContent = lineContent.replace(Regex("<[^>]*>"), "")
                // 统计文本内容的字数
                wordCount += countWordsInText(textContent)
                lineCount++
                
                // 每处理10000行输出一次进度（对于大文件）
                if (lineCount % 10000 == 0) {
                    Logger.d(tag, "HTML字数统计进度: 已处理 $lineCount 行，当前累计 $wordCount 字")
                }
            }
            
            Logger.d(tag, "HTML文件字数统计: ${file.name} = $wordCount 字 (共 $lineCount 行)")
            WordCountResult(wordCount, "HTML文件")
        } catch (e: OutOfMemoryError) {
            Logger.e(tag, "HTML字数统计OOM异常（文件可能过大）: ${file.name}", e)
            WordCountResult(0, "文件过大，无法统计")
        } catch (e: Exception) {
            Logger.e(tag, "读取HTML文件失败: ${file.name}", e)
            WordCountResult(0, "读取失败")
        } finally {
            // 确保资源释放
            reader?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    Logger.w(tag, "关闭文件流异常: ${e.message}")
                }
            }
        }
    }
    
    /**
     * 统计结构化文件字数（CSV, XML, JSON）
     * 对于大文件优化：使用流式读取，避免内存溢出
     */
    private fun countStructuredFileWords(file: File): WordCountResult {
        var reader: BufferedReader? = null
        return try {
            val fileSizeMB = file.length() / (1024 * 1024)
            // 如果文件超过100MB，给出警告但继续处理
            if (fileSizeMB > 100) {
                Logger.w(tag, "结构化文件较大 (${fileSizeMB}MB)，字数统计可能需要较长时间: ${file.name}")
            }
            
            var wordCount = 0L
            var lineCount = 0
            
            // 使用8KB缓冲区
            reader = file.bufferedReader(Charsets.UTF_8, 8192)
            var line: String?
            
            while (reader.readLine().also { line = it } != null) {
                // Braces, brackets, quotes, commas, semicolons and colons become spaces. For
                // example, {"name":"张三"} becomes "name 张三", which counts as 3: one English word
                // plus two Chinese characters. Quotes removed here are therefore never counted as
                // punctuation.
                val lineContent = line ?: continue
                // 对于结构化文件，提取文本内容进行统计
                // 将常见的结构化标记（括号、引号、逗号、分号、冒号）替换为空格
                val textContent = lineContent
                    .replace(Regex("[{}\\[\\]\"',;:]"), " ")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                wordCount += countWordsInText(textContent)
                lineCount++
                
                // 每处理10000行输出一次进度（对于大文件）
                if (lineCount % 10000 == 0) {
                    Logger.d(tag, "结构化文件字数统计进度: 已处理 $lineCount 行，当前累计 $wordCount 字")
                }
            }
            
            Logger.d(tag, "结构化文件字数统计: ${file.name} = $wordCount 字 (共 $lineCount 行)")
            WordCountResult(wordCount, "结构化文件")
        } catch (e: OutOfMemoryError) {
            Logger.e(tag, "结构化文件字数统计OOM异常（文件可能过大）: ${file.name}", e)
            WordCountResult(0, "文件过大，无法统计")
        } catch (e: Exception) {
            Logger.e(tag, "读取结构化文件失败: ${file.name}", e)
            WordCountResult(0, "读取失败")
        } finally {
            // 确保资源释放
            reader?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    Logger.w(tag, "关闭文件流异常: ${e.message}")
                }
            }
        }
    }
    
    /**
     * 统计文本字符串中的字数
     * 
     * 统计规则：
     * 1. 中文字符：每个汉字算1个字
     * 2. 英文单词：按空白分隔后，仅由字母或数字组成、不含汉字且不全为数字的token算1个
     * 3. 数字：按空白分隔后，仅由数字组成的token算1个
     * 4. 标点符号：每个中文标点或引号算1个
     * 5. 空白字符（空格、换行等）只作为分隔符，不计数
     */
    private fun countWordsInText(text: String): Long {
        // An empty or whitespace-only line counts as 0 and skips all the passes below.
        if (text.isBlank()) return 0
        
        // 先将连续空白合并为单个空格
        val normalizedText = text.replace(Regex("\\s+"), " ").trim()
        
        var chineseCharCount = 0
        
        // 统计中文字符：每个汉字算1个字
        // 中文字符范围：\u4E00-\u9FFF（基本汉字），\u3400-\u4DBF（扩展A），以及扩展B
        for ((index, char) in normalizedText.withIndex()) {
            // A character from 0x20000..0x2A6DF is stored as a surrogate pair. Only the index of
            // the high surrogate returns the full code point, so such a character is counted once.
            when {
                // 基本汉字 (\u4E00-\u9FFF)
                char.code in 0x4E00..0x9FFF -> chineseCharCount++
                // 汉字扩展A (\u3400-\u4DBF)
                char.code in 0x3400..0x4DBF -> chineseCharCount++
                // 汉字扩展B (Unicode 20000-2A6DF)
                normalizedText.codePointAt(index) in 0x20000..0x2A6DF -> chineseCharCount++
                else -> {} // 其他字符由后续逻辑处理
            }
        }
        
        // 统计英文单词：仅由字母或数字组成、不含汉字且不全为数字的token算1个单词
        var englishWordCount = 0
        // 按空格分割，获取所有token
        val allTokens = normalizedText.split(Regex("\\s+"))
        for (token in allTokens) {
            if (token.isBlank()) continue
            // A token counts only if every character is a letter or digit outside 0x3400..0x9FFF
            // and the token is not all digits. So "abc123" counts as 1, "hello," counts nothing
            // because of the comma, and "2024年" adds nothing here.
            if (token.all { (it.isLetter() || it.isDigit()) && it.code !in 0x3400..0x9FFF } && !token.all { it.isDigit() }) {
                englishWordCount++
            }
        }
        
        // 统计数字：仅由数字组成的token算1个
        var digitCharCount = 0
        // Each all-digit token counts once, whatever its length, so "2024 12" adds 2.
        for (token in allTokens) {
            if (token.isBlank()) continue
            if (token.all { it.isDigit() }) {
                digitCharCount++
            }
        }
        
        // 统计标点符号：每个标点算1个
        var punctuationCount = 0
        for (char in normalizedText) {
            // Each occurrence of a character in this set counts, so "你好。" totals 3. ASCII commas
            // and periods are not in the set and add nothing.
            if (char in "，。！？；：\"\"''（）【】《》、") {
                punctuationCount++
            }
        }
        
        // The four counts are independent and summed as Int. In "你好abc", the token adds 2 Chinese
        // and 0 English, because the CJK characters disqualify it as an English word.
        val totalCount = chineseCharCount + englishWordCount + digitCharCount + punctuationCount
        // Logged at debug for every non-blank line counted.
        Logger.d(tag, "字数统计详情: 中文字符=$chineseCharCount, 英文单词=$englishWordCount, 数字=$digitCharCount, 标点=$punctuationCount, 总计=$totalCount")
        return totalCount.toLong()
    }
    
    /**
     * 获取文件扩展名（不含点号）
     */
    private fun getFileExtension(fileName: String): String {
        // Requiring lastDotIndex > 0 rejects names that start with a dot, so ".md" yields "". The
        // upper bound rejects a trailing dot, so "a." yields "". "a.tar.gz" yields "gz".
        val lastDotIndex = fileName.lastIndexOf('.')
        return if (lastDotIndex > 0 && lastDotIndex < fileName.length - 1) {
            fileName.substring(lastDotIndex + 1)
        } else {
            ""
        }
    }
}
